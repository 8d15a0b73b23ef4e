/*
 * Groups a plan's id, active flag, optional text, today's items and week; as a plain class, its
 * equality compares references.
 */
package br.com.qualerio.progress.data.model

class TrainingPlanWeek(val planId: String,
                       val active: Boolean,
                       val text: String?,
                       val todayItems: List<TrainingDayItem>,
                       val planWeek: PlanWeek)
