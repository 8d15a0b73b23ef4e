/*
 * Mutable data class for one logged exercise entry; it is Serializable, so a Log can be written
 * and read whole through Java serialization.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

data class Log(
    var id: String,
    var exercise: String,
    var bonus: String,
    var duration: Int,
    var points: Int,
    var timestamp: String,
    var source: String) : Serializable
