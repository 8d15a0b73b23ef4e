/*
 * Stores an audio workout segment as a Realm object and copies it back, field by field, into an
 * AudioWorkoutSegment model.
 */
package br.com.qualerio.progress.data.model.dao

import br.com.qualerio.progress.data.model.AudioWorkoutSegment

import io.realm.RealmModel
import io.realm.annotations.RealmClass

/**
 * The class is open and every constructor parameter has a default, as Realm needs to subclass it
 * and create it without arguments.
 */
@RealmClass
open class AudioWorkoutSegmentDAO(
    var segmentId: Int = 0,
    var title: String = "",
    var startAt: Long = 0L,
    var duration: Long = 0L
) : RealmModel {

    fun toAudioWorkoutSegment(): AudioWorkoutSegment {
        return AudioWorkoutSegment(
            segmentId = this.segmentId,
            title = this.title,
            startAt = this.startAt,
            duration = this.duration
        )
    }

}
