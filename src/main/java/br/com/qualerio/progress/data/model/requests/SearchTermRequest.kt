/*
 * Holds a term and a tag list; equality is by reference, not content.
 */
package br.com.qualerio.progress.data.model.requests

class SearchTermRequest(
    var term: String,
    var tags: List<String>
)
