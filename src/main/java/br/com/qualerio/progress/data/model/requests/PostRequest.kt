/*
 * Pairs a mutable success flag with one Feed, and is Java-serializable.
 */
package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.Feed
import java.io.Serializable

data class PostRequest(var success: Boolean, val post: Feed): Serializable
