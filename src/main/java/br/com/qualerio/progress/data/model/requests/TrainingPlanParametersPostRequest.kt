/*
 * Wraps an immutable list of Filter objects under the property name fields.
 */
package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.Filter

class TrainingPlanParametersPostRequest(
    val fields: List<Filter>
)
