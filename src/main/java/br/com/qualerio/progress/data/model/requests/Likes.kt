/*
 * Describes one like by its id, the liking user's id, name and image, and a timestamp, all kept as
 * strings.
 */
package br.com.qualerio.progress.data.model.requests

import java.io.Serializable

data class Likes(var id: String,
                 var userId: String,
                 var userName: String,
                 var userImage: String,
                 var timestamp: String) : Serializable
