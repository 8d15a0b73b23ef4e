/*
 * Wraps a list of likes in a serializable value.
 */
package br.com.qualerio.progress.data.model.requests

import java.io.Serializable

/**
 * The generated equals and hashCode compare the whole likes list.
 */
data class LikesRequest(var likes: List<Likes>) : Serializable
