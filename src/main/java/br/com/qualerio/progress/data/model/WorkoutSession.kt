/*
 * Holds one workout session as an at string and integer duration.
 */
package br.com.qualerio.progress.data.model

data class WorkoutSession(
    var at: String,
    var duration: Int
)
