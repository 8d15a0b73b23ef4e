/*
 * Pairs a mutable success flag with a list of filters.
 */
package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.Filter

data class FilterRequest(
    var success: Boolean,
    var filters: List<Filter>
)
