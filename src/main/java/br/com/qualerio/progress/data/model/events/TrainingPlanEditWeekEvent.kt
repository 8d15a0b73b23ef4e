/*
 * Carries one read-only PlanWeek as its only payload.
 */
package br.com.qualerio.progress.data.model.events

import br.com.qualerio.progress.data.model.PlanWeek

class TrainingPlanEditWeekEvent(val trainingPlanWeek: PlanWeek)
