/*
 * A serializable holder of an id, locale and content string that cannot be reassigned.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

class Tos(val id: String, val locale: String, val content: String): Serializable {

}
