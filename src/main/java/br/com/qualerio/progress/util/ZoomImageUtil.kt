package br.com.qualerio.progress.util

import android.app.Activity
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import kotlin.math.max

object ZoomImageUtil {

    /**
     * Shows image (the thumbnail's own when null) in expandedImageView, growing it from the
     * thumbnail's place to the whole of masterContainer. container holds expandedImageView and
     * stays shown until tapped, which shrinks the image back and hides it.
     */
    fun zoomImageFromThumb(
        thumbView: ImageView,
        expandedImageView: ImageView,
        image: Drawable? = null,
        container: View,
        masterContainer: View,
        activity: Activity
    ) {
        expandedImageView.setImageDrawable(image ?: thumbView.drawable)
        val start = Rect()
        val end = Rect()
        val offset = Point()
        thumbView.getGlobalVisibleRect(start)
        masterContainer.getGlobalVisibleRect(end, offset)
        start.offset(-offset.x, -offset.y)
        end.offset(-offset.x, -offset.y)
        // One scale for both axes keeps the image's shape; it starts just covering the thumbnail.
        val scale = max(start.width().toFloat() / end.width(), start.height().toFloat() / end.height())
        val duration = activity.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

        thumbView.alpha = 0f
        container.visibility = View.VISIBLE
        expandedImageView.apply {
            pivotX = 0f
            pivotY = 0f
            scaleX = scale
            scaleY = scale
            translationX = start.left.toFloat()
            translationY = start.top.toFloat()
            animate().translationX(0f).translationY(0f).scaleX(1f).scaleY(1f).setDuration(duration)
        }
        container.setOnClickListener {
            expandedImageView.animate().translationX(start.left.toFloat()).translationY(start.top.toFloat())
                .scaleX(scale).scaleY(scale).setDuration(duration)
                .withEndAction {
                    container.visibility = View.GONE
                    thumbView.alpha = 1f
                }
        }
    }
}
