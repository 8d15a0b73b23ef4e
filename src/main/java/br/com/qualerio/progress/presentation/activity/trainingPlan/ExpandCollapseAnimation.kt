/*
 * Animates a view open or shut by changing its layout height on every frame. expand measures the
 * wrap-content height, starts the view at 1 px and grows it to that height, ending on
 * WRAP_CONTENT. collapse shrinks the view from its last measured height to zero and then sets it
 * GONE. Both durations assume 2 dp per millisecond.
 */
package br.com.qualerio.progress.presentation.activity.trainingPlan

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

fun expand(v: View) {
    v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    val targetHeight = v.measuredHeight

    // Starts at 1 px so the view is nearly flat while it turns visible before the first frame.
    v.layoutParams.height = 1
    v.visibility = View.VISIBLE
    val animation = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            // On the final frame the height switches to WRAP_CONTENT, so the view can later resize
            // with its content.
            v.layoutParams.height = if (interpolatedTime == 1f) ViewGroup.LayoutParams.WRAP_CONTENT
            else (targetHeight * interpolatedTime).toInt()
            v.requestLayout()
        }

        override fun willChangeBounds(): Boolean {
            return true
        }
    }

    //Use 2dp/ms to calculate the proper duration of the animation:

    animation.duration = (targetHeight / v.context.resources.displayMetrics.density).toInt().toLong() / 2

    v.startAnimation(animation)
}

fun collapse(v: View) {
    // Uses the height from the last measure pass, so the view should already have been laid out.
    val initialHeight = v.measuredHeight

    val animation = object : Animation() {
        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
            if (interpolatedTime == 1f) {
                // The last shrunk height stays in layoutParams, so expand measures again rather
                // than reusing it.
                v.visibility = View.GONE
            } else {
                v.layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
                v.requestLayout()
            }
        }

        override fun willChangeBounds(): Boolean {
            return true
        }
    }

    //Use 2dp/ms to calculate the proper duration of the animation:

    animation.duration = (initialHeight / v.context.resources.displayMetrics.density).toInt().toLong() / 2
    v.startAnimation(animation)
}
