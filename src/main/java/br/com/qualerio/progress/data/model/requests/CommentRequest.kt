/*
 * Wraps a comment's text in a serializable, mutable data class.
 */
package br.com.qualerio.progress.data.model.requests

import java.io.Serializable

data class CommentRequest(
        var text: String
) : Serializable
