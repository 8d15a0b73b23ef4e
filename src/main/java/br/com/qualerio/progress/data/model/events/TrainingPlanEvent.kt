/*
 * Carries one read-only TrainingPlan as its only payload.
 */
package br.com.qualerio.progress.data.model.events

import br.com.qualerio.progress.data.model.TrainingPlan

class TrainingPlanEvent(val trainingPlan : TrainingPlan)
