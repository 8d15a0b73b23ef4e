/*
 * One comment's author, timestamp string and text, kept as a Serializable data object.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

data class PostComment (
    var id: String,
    var userId: String,
    var userName: String,
    var userImage: String,
    var timestamp: String,
    var text: String,
    var canDelete: Boolean
) : Serializable
