/*
 * A week record with points, goal, unread count and messages; serializing it also requires every
 * Message to be serializable.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

data class Week(var id: String,
                var title: String,
                var week: Int,
                var imageUrl: String,
                var points: Int,
                var goal: Int,
                var unread: Int,
                var messages: List<Message>)
    : Serializable {

    companion object {
        const val WEEK_SERIAL = "weekSerial"
    }
}
