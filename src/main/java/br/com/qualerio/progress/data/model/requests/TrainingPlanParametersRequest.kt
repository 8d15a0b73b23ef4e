/*
 * Wraps an immutable list of parameter strings under the property name params.
 */
package br.com.qualerio.progress.data.model.requests

class TrainingPlanParametersRequest(
    val params: List<String>
)
