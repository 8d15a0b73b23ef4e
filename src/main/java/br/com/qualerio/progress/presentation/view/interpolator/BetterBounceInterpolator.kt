package br.com.qualerio.progress.presentation.view.interpolator

import android.view.animation.Interpolator
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos

/**
 * Reaches the end, then falls back and hits it again bounces times, each bounce lower than the one
 * before. energy scales the height of the fall (1.0 starts the motion from 0).
 */
class BetterBounceInterpolator(private val bounces: Int, private val energy: Double) : Interpolator {

    override fun getInterpolation(t: Float): Float {
        val decay = (1 - t) * (1 - t)
        return (1 - abs(cos(t * PI * (bounces + 0.5))) * decay * energy).toFloat()
    }
}
