/*
 * Data class wrapping one mutable Profile with generated equality and copy.
 */
package br.com.qualerio.progress.data.model.events

import br.com.qualerio.progress.data.model.Profile

data class ProfileUpdateEvent(var profile : Profile)
