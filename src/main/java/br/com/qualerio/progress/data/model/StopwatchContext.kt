/*
 * Holds the mutable state of a stopwatch session: pause flag, time readings, current segment, GPS
 * context, workout and exercise ids, outdoor flag and points. toDAO converts it into a
 * StopwatchContextDAO by passing the plain values through, delegating the nested GPS context and
 * segment to their own toDAO, and turning the type into a string.
 */
package br.com.qualerio.progress.data.model

import br.com.qualerio.progress.data.model.dao.StopwatchContextDAO

public class StopwatchContext(
        var gpsContext: GpsContext? = null,
        var isPaused: Boolean? = null,
        var lastSystemTime: Long? = null,
        var currentTime: Long? = null,
        var realTime: Long? = null,
        var currentSegment: AudioWorkoutSegment? = null,
        var type: StopwatchContextType? = null,
        var workoutId: String? = null,
        var exerciseId: String? = null,
        var isOutdoors: Boolean = false,
        var points: Int? = null) {

    /**
     * A null GPS context or segment stays null in the DAO. The enum type is never passed on
     * directly; it always goes through typeToDAO as a string.
     */
    fun toDAO(): StopwatchContextDAO {
        // The DAO's first parameter is left at its default value
        return StopwatchContextDAO(
                gpsContext = gpsContext?.toDAO(),
                isPaused = isPaused,
                lastSystemTime = lastSystemTime,
                currentTime = currentTime,
                realTime = realTime,
                currentSegment = currentSegment?.toDAO(),
                type = typeToDAO(type),
                workoutId = workoutId,
                exerciseId = exerciseId,
                isOutdoors = isOutdoors,
                points = points
        )
    }

    /**
     * Only IN_PROGRESS keeps its own name. Null and any other value become the BACKUP name, so the
     * result is never null; for example, a null type gives "BACKUP".
     */
    private fun typeToDAO(type: StopwatchContextType?): String {
        return if (type == null) {
            StopwatchContextType.BACKUP.toString()
        } else {
            when (type) {
                StopwatchContextType.IN_PROGRESS -> StopwatchContextType.IN_PROGRESS.toString()
                else -> StopwatchContextType.BACKUP.toString()
            }
        }
    }
}
