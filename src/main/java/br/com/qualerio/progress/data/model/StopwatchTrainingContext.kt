/*
 * A serializable bundle of the outdoor flag with an optional workout and exercise.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

class StopwatchTrainingContext(
        var isOutdoors : Boolean,
        var workout: Workout? = null,
        var exercise: Exercise? = null) : Serializable {
}
