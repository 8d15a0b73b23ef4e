/*
 * Loads an image URL into an ImageView with Picasso, and does nothing when the view is null or the
 * URL is null or empty.
 */
package br.com.qualerio.progress.util.extensions

import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

fun ImageView?.load(
    url: String?,
    @DrawableRes placeholderId: Int? = null,
    onSuccess: (() -> Unit)? = null,
    onError: (() -> Unit)? = null
) {
    if (!url.isNullOrEmpty() && this != null) {
        val creator = Picasso.with(this.context).load(url)
        placeholderId?.let { creator.placeholder(it) }

        // A Picasso callback is attached only when at least one handler is given, and each
        // callback runs its handler only if that handler is present.
        if (onSuccess == null && onError == null) {
            creator.into(this)
        } else {
            creator.into(this, object : Callback {
                override fun onSuccess() {
                    onSuccess?.invoke()
                }

                override fun onError() {
                    onError?.invoke()
                }
            })
        }
    }
}
