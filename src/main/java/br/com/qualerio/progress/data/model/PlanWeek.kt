/*
 * Groups a week's TrainingWeekItem entries under a weekId; as a plain class, two PlanWeeks are
 * equal only if they are the same instance.
 */
package br.com.qualerio.progress.data.model

class PlanWeek(val weekId: String, val weekDays: List<TrainingWeekItem>)
