/*
 * Data class wrapping one mutable ChatWeekRequest with generated equality and copy.
 */
package br.com.qualerio.progress.data.model.events

import br.com.qualerio.progress.data.model.requests.ChatWeekRequest

data class AddExerciseEvent(var chatWeekRequest : ChatWeekRequest)
