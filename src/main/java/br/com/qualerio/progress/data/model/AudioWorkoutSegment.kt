/*
 * Describes one timed section of an audio workout and converts it into its DAO form.
 */
package br.com.qualerio.progress.data.model

import br.com.qualerio.progress.data.model.dao.AudioWorkoutSegmentDAO

import java.io.Serializable

open class AudioWorkoutSegment (
    var segmentId: Int = 0,
    var title: String = "",
    var startAt: Long = 0L,
    var duration: Long = 0L) : Serializable {

        /**
         * Arguments go positionally in segmentId, title, startAt, duration order.
         */
        fun toDAO(): AudioWorkoutSegmentDAO {
             return AudioWorkoutSegmentDAO(segmentId, title, startAt, duration)
        }

}
