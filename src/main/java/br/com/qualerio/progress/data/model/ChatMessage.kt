/*
 * Serializable chat entry whose integer type code, one of the companion constants, tells which
 * kind of entry it represents.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

data class ChatMessage(
    var type: Int,
    var message: String,
    var loadTimestamp: Long,
    var minutes: String,
    var points: String,
    var uri: String,
    var exerciseId: String,
    var seen: Long = 0,
    var timestamp: Long
) : Serializable {

    /**
     * Builds an entry with minutes, points, uri and exerciseId all set to empty strings.
     */
    constructor(type: Int, message: String,  loadTimestamp: Long, seen: Long, timestamp: Long) :
            this(type, message, loadTimestamp, "", "", "", "", seen, timestamp)

    /**
     * The type codes run from 0 to 5 with no gaps.
     */
    companion object {
        const val TYPE_NUMEE = 0;
        const val TYPE_ANSWER = 1;
        const val TYPE_EXERCISE = 2;
        const val TYPE_BALLOON = 3;
        const val TYPE_EXERCISE_LOADING = 4;
        const val TYPE_EXERCISE_SUGGESTION = 5;
    }

}
