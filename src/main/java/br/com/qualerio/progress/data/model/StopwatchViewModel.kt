/*
 * The serializable and open display state of the stopwatch. Numbers start at zero, names start
 * empty, and distance and speed default to "--".
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

public open class StopwatchViewModel(
        var progressTotal:Int  = 0,
        var progressSegment:Int = 0,
        var time: Long = 0,
        var points: Int = 0,
        var nameExercise: String = "",
        var nameSegment: String = "",
        var distance: String = "--",
        var speed: String = "--",
        var isPaused : Boolean = false) : Serializable
