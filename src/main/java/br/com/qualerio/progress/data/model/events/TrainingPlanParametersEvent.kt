/*
 * Carries one read-only list of Filter values as its only payload.
 */
package br.com.qualerio.progress.data.model.events

import br.com.qualerio.progress.data.model.Filter

class TrainingPlanParametersEvent(val params : List<Filter>)
