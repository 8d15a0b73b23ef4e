/*
 * Serializable exercise record; every field has a default, and multiplier starts at 1 rather than
 * 0.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

data class Exercise(
    var id: String = "",
    var key: String = "",
    var name: String = "",
    var description: String = "",
    var multiplier: Int = 1
) : Serializable
