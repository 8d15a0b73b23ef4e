/*
 * Groups a plan's weeks under its id with an active flag.
 */
package br.com.qualerio.progress.data.model

class TrainingPlan(
    val planId: String,
    val active: Boolean,
    val planWeeks: List<PlanWeek>
)
