/*
 * Holds an audio workout with its items, downloadable triggers and timed segments, marked
 * Serializable for Java serialization.
 */
package br.com.qualerio.progress.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Gson maps the JSON key play_music onto sound.
 */
class AudioWorkout (
    var id: String,
    var trainingId: String,
    var exerciseId: String,
    var position: Int?,
    var locked: Boolean? = false,

    @SerializedName("play_music")
    var sound: Boolean?,
    var multiplier: Int,
    var type: String,
    var thumbnail: String?,
    var duration: Long,
    var title: String,
    var items: List<WorkoutItem>?,
    var triggers: List<AudioWorkoutTrigger>?,
    var segments: List<AudioWorkoutSegment>?) : Serializable
