/*
 * Holds one media item: its Uri, id, title, description and optional bitmap resource id.
 */
package br.com.qualerio.progress.util

import android.net.Uri

data class Sample(
    val uri: Uri,
    val mediaId: String,
    val title: String,
    val description: String,
    val bitmapResource: Int?
)
