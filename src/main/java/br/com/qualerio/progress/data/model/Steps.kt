/*
 * Mutable step count in a data class; unlike most models here, not Serializable.
 */
package br.com.qualerio.progress.data.model

data class Steps(
        var steps: Int
)
