/*
 * Carries a success flag, a Feed post and a list of PostComment entries, all Serializable.
 */
package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.Feed
import br.com.qualerio.progress.data.model.PostComment
import java.io.Serializable

data class PostCommentsRequest(
    var success: Boolean, val post: Feed, val comments: List<PostComment>) : Serializable
