/*
 * Pairs a success flag with one workout, marked Serializable for Java serialization.
 */
package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.Workout

import java.io.Serializable

data class WorkoutRequest(
        var success: Boolean,
        var workout: Workout
) : Serializable
