/*
 * Pairs a success flag with a Feed post and one PostComment in a Serializable data class.
 */
package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.Feed
import br.com.qualerio.progress.data.model.PostComment
import java.io.Serializable

data class PostCommentRequest(
    var success: Boolean, val post: Feed, val comment: PostComment) : Serializable
