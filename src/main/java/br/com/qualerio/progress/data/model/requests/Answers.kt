/*
 * Pairs an id with a label in a serializable, mutable data class.
 */
package br.com.qualerio.progress.data.model.requests

import java.io.Serializable

data class Answers(
    var id: String,
    var label: String
): Serializable
