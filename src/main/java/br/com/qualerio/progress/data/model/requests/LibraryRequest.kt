/*
 * Holds a success flag, popups, a profile and library collections as one data value.
 */
package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.LibraryCollection
import br.com.qualerio.progress.data.model.Popup
import br.com.qualerio.progress.data.model.Profile

/**
 * Unlike the history and likes types, this one does not implement Serializable.
 */
data class LibraryRequest(var success: Boolean,
							 var popups: List<Popup>,
							 var profile: Profile,
							 var collections: List<LibraryCollection>)
