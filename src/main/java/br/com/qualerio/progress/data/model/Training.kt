/*
 * Holds one training program's display text, progress counters and workouts, and is
 * Java-serializable.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

/**
 * Serializing an instance also serializes every WorkoutDetails in workouts, so those must be
 * Serializable too.
 */
data class Training(
    var id: String,
    var key: String,
    var name: String,
    var text: String,
    var imageUrl: String,
    var type: String,
    var workoutsCount: Int,
    var nextWorkout: Int,
    var progress: Int,
    var details: String,
    val sellGroup: String?,
    var workouts: List<WorkoutDetails>
) : Serializable
