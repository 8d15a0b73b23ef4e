/*
 * Serializable holder for a single instagram string value and nothing else.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

data class InstaName(
    var instagram: String
) : Serializable
