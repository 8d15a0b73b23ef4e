/*
 * Pairs a success flag with a single non-null exercise.
 */
package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.Exercise

data class ExerciseRequest(
    var success: Boolean,
    var exercise: Exercise
)
