/*
 * Data class wrapping one mutable Feed with generated equality and copy.
 */
package br.com.qualerio.progress.data.model.events

import br.com.qualerio.progress.data.model.Feed

data class PostUpdateEvent(var post : Feed)
