/*
 * Stores a stopwatch's saved state as a Realm object and converts it into the StopwatchContext
 * model. Nested GPS and audio-segment objects go through their own DAO conversions, and the stored
 * type string is mapped back to an enum. The id defaults to one fixed key, so unless callers set
 * another id, saved records share a single primary-key slot.
 */
package br.com.qualerio.progress.data.model.dao

import br.com.qualerio.progress.data.model.StopwatchContext
import br.com.qualerio.progress.data.model.StopwatchContextType
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class StopwatchContextDAO(
    @PrimaryKey var id: String = "STOPWATCH_CONTEXT",
    var gpsContext: GpsContextDAO? = null,
    var isPaused: Boolean? = null,
    var lastSystemTime: Long? = null,
    var currentTime: Long? = null,
    var realTime: Long? = null,
    var currentSegment: AudioWorkoutSegmentDAO? = null,
    var type: String = "",
    var workoutId: String? = null,
    var exerciseId: String? = null,
    var isOutdoors: Boolean = false,
    var points: Int? = null
) : RealmModel {

    /**
     * Nullable fields pass through as null, and missing nested objects stay null.
     */
    fun toStopwatchContext(): StopwatchContext {
        return StopwatchContext(
            gpsContext = this.gpsContext?.toGpsContext(),
            isPaused = this.isPaused,
            lastSystemTime = this.lastSystemTime,
            currentTime = this.currentTime,
            realTime = this.realTime,
            currentSegment = this.currentSegment?.toAudioWorkoutSegment(),
            type = typeDAOtoType(this.type),
            workoutId = this.workoutId,
            exerciseId = this.exerciseId,
            isOutdoors = this.isOutdoors,
            points = this.points
        )
    }

    /**
     * Compares the stored string case-sensitively with IN_PROGRESS's toString(), and maps any
     * other value to BACKUP instead of failing.
     */
    private fun typeDAOtoType(typeDescription : String) : StopwatchContextType {
        return if (typeDescription ==  StopwatchContextType.IN_PROGRESS.toString()) {
            StopwatchContextType.IN_PROGRESS
        } else {
            StopwatchContextType.BACKUP
        }
    }

}
