/*
 * Serializable record pairing an exercise id with its start and end strings.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

data class GoogleFitExerciseItem(
    var exerciseId: String,
    var startedAt: String,
    var endAt: String
) : Serializable
