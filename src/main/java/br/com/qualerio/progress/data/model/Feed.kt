/*
 * Mutable holder for one feed entry; counts and timestamp are kept as strings, and only the image
 * may be null.
 */
package br.com.qualerio.progress.data.model

data class Feed(
    var id: String,
    var userId: String,
    var userName: String,
    var userImage: String,
    var timestamp: String,
    var likesCount: String,
    var commentsCount: String,
    var text: String,
    var liked: Boolean,
    var contentType: String,
    var image: String?,
    var owner: Boolean
)
