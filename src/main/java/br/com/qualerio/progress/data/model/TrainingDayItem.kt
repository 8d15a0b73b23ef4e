/*
 * Describes one entry of a training day and runs caller-supplied callbacks chosen by matching its
 * mode or status string against the companion constants.
 */
package br.com.qualerio.progress.data.model

class TrainingDayItem(
    val mode: String,
    val category: String,
    val name: String,
    val imageUrl: String,
    val points: Int?,
    val duration: Int?,
    val status: String?,
    val trainingId: String?,
    val workoutId: String?,
    val exerciseCount: Int?,
    val itemId: String = "",
    val sellGroup: String?,
    val locked: Boolean,
    val userExerciseId: String?
) {

    /**
     * Runs exactly one callback, and each defaults to a no-op, so callers pass only the cases they
     * need; matching is case-sensitive, so "Workout" reaches none.
     */
    fun doWhenTrainingDayItemIs(
        workout: () -> Unit = { },
        rest: () -> Unit = { },
        log: () -> Unit = { },
        none: () -> Unit = { }
    ) {
        when (mode) {
            TRAINING_DAY_ITEM_MODE_WORKOUT -> workout()
            TRAINING_DAY_ITEM_MODE_REST -> rest()
            TRAINING_DAY_ITEM_MODE_LOG -> log()
            else -> none()
        }
    }

    /**
     * status is nullable, and null or an unlisted value such as "skipped" runs none.
     */
    fun doWhenTrainingDayItemStatusIs(
        completed: () -> Unit = { },
        quit: () -> Unit = { },
        failed: () -> Unit = { },
        none: () -> Unit = { }
    ) {
        when (status) {
            TRAINING_DAY_ITEM_STATUS_COMPLETED -> completed()
            TRAINING_DAY_ITEM_STATUS_QUIT -> quit()
            TRAINING_DAY_ITEM_STATUS_FAILED -> failed()
            else -> none()
        }
    }

    /**
     * Both dispatch methods compare against these strings by exact equality.
     */
    companion object {
        const val TRAINING_DAY_ITEM_MODE_WORKOUT = "workout"
        const val TRAINING_DAY_ITEM_MODE_REST = "rest"
        const val TRAINING_DAY_ITEM_MODE_LOG = "log"
        const val TRAINING_DAY_ITEM_STATUS_COMPLETED = "completed"
        const val TRAINING_DAY_ITEM_STATUS_QUIT = "quit"
        const val TRAINING_DAY_ITEM_STATUS_FAILED = "failed"
    }
}
