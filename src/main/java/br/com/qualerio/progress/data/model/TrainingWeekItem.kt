/*
 * Describes one calendar day and its items; only weekItems is mutable, so the items can be
 * replaced later.
 */
package br.com.qualerio.progress.data.model

class TrainingWeekItem(val weekday: String,
                       val day: Int,
                       val month: String,
                       val isToday: Boolean,
                       val locked: Boolean,
                       var weekItems: List<TrainingDayItem>)
