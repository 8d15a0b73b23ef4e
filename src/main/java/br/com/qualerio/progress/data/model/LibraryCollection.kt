/*
 * Plain data class pairing a collection name with its list of LibraryItem entries.
 */
package br.com.qualerio.progress.data.model

data class LibraryCollection(
    var name: String,
    var items: List<LibraryItem>
)
