/*
 * Pairs a success flag with a list of exercises, which may be empty.
 */
package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.Exercise

data class ExercisesListRequest(
    var success: Boolean,
    var exercises: List<Exercise>
)
