/*
 * Carries one read-only TrainingPlanWeek as its only payload.
 */
package br.com.qualerio.progress.data.model.events

import br.com.qualerio.progress.data.model.TrainingPlanWeek

class TrainingPlanWeekEvent(val trainingPlanWeek: TrainingPlanWeek)
