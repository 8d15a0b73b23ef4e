/*
 * Holds a mutable success flag and a read-only list of feed posts, serializably.
 */
package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.Feed
import java.io.Serializable

data class FeedRequest(
    var success: Boolean,
    val posts: List<Feed>

): Serializable
