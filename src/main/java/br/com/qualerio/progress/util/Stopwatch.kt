/*
 * Measures elapsed wall-clock time from System.currentTimeMillis with start, pause, resume and
 * stop. Readings while running recompute elapsedTime against startTime, while readings while
 * paused return the value stored at pause. resume moves startTime back by the paused offset so
 * time already counted carries on.
 */
package br.com.qualerio.progress.util

class Stopwatch {
    private var startTime: Long = 0
    private var currentTime = 0L
    private var running: Boolean = false

    private var elapsedTime: Long = 0

    /**
     * Integer division truncates: 125000 ms reads as 2 minutes here and 125 seconds below.
     */
    val totalElapsedTimeInMinutes: Long
        get() = if (running) {
            this.update()
            this.elapsedTime / 1000 / 60
        } else {
            this.elapsedTime / 1000 / 60
        }

    val totalElapsedTimeInSeconds: Long
        get() = if (running) {
            this.update()
            this.elapsedTime / 1000
        } else {
            this.elapsedTime / 1000
        }

    val totalElapsedTimeInMilliSeconds: Long
        get() = if (running) {
            this.update()
            this.elapsedTime
        } else {
            this.elapsedTime
        }

    fun start() {
        this.update()
        startTime = System.currentTimeMillis()
        running = true
    }

    /**
     * Zeroes every field, so readings return 0 until start is called again.
     */
    fun stop() {
        running = false
        currentTime = 0
        startTime = 0
        elapsedTime = 0
    }

    fun pause() {
        if (running) {
            this.update()
            running = false
            currentTime = System.currentTimeMillis() - startTime
        }
    }

    fun resume() {
        if (!running) {
            this.update()
            running = true
            startTime = System.currentTimeMillis() - currentTime
        }
    }

    private fun update() {
        elapsedTime = System.currentTimeMillis() - startTime
    }

    override fun toString(): String {
        return DateUtils.getDurationBreakdown(this.totalElapsedTimeInMilliSeconds)
    }
}
