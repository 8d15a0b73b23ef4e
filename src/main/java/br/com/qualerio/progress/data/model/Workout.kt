/*
 * Holds one workout's data, serializable and read by Gson with play_music mapped to sound, and
 * dispatches on its type string. doOnWorkoutTypeIs compares type with the companion constants and
 * runs the one matching callback.
 */
package br.com.qualerio.progress.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Workout(
    var id: String,
    var trainingId: String,
    var exerciseId: String,
    var position: Int?,
    var locked: Boolean? = false,
    @SerializedName("play_music")
    var sound: Boolean?,
    var multiplier: Int,
    var type: String?,
    var thumbnail: String?,
    var trainingImage: String?,
    var duration: Long,
    var title: String,
    var items: List<WorkoutItem>?,
    var triggers: List<AudioWorkoutTrigger>?,
    var segments: List<AudioWorkoutSegment>?,
    var calm: Boolean?
) : Serializable {

    /**
     * Each callback defaults to a no-op, so callers pass only the cases they handle; for example,
     * a type of "random_training" runs only randomVideoDownloadable.
     */
    fun doOnWorkoutTypeIs(
        workoutVideoDownloadable: () -> Unit = {},
        randomVideoDownloadable: () -> Unit = {},
        audioDownloadable: () -> Unit = {},
        workoutVideoStreaming: () -> Unit = {},
        videoStreaming: () -> Unit = {},
        none: () -> Unit = {}
    ) {
        // Matching is exact, case-sensitive string equality; a null type or any unlisted value
        // runs none.
        when (this.type) {
            WORKOUT_VIDEO_DOWNLOADABLE -> workoutVideoDownloadable()
            WORKOUT_VIDEO_RANDOM_DOWNLOADABLE -> randomVideoDownloadable()
            WORKOUT_AUDIO_DOWNLOADABLE -> audioDownloadable()
            WORKOUT_VIDEO_STREAMING -> workoutVideoStreaming()
            VIDEO_STREAMING -> videoStreaming()
            else -> none()
        }
    }

    companion object {
        /**
         * These are the values compared against type in the dispatch above.
         */
        const val WORKOUT_VIDEO_DOWNLOADABLE = "training"
        const val WORKOUT_VIDEO_RANDOM_DOWNLOADABLE = "random_training"
        const val WORKOUT_AUDIO_DOWNLOADABLE = "audio_training_gps"
        const val WORKOUT_VIDEO_STREAMING = "streaming_training"
        const val VIDEO_STREAMING = "streaming_video"
    }

}
