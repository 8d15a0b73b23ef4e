/*
 * One Serializable option of a filter; value holds its selected state and defaults to false.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

data class FilterOption(
    var id: String,
    var label: String,
    var value: Boolean = false
) : Serializable
