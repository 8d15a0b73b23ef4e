/*
 * Base presenter that runs Rx Singles on the injected background scheduler and delivers results on
 * the post-execution scheduler. It also animates progress bars on a 0 to 100 scale.
 */
package br.com.qualerio.progress.presentation.base

import android.animation.ObjectAnimator
import android.view.animation.AccelerateInterpolator
import android.widget.ProgressBar

import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

open class BasePresenter(private val subscriberOn: ThreadExecutor, private val observerOn:
PostThreadExecutor) {

    protected var compositeDisposable: CompositeDisposable = CompositeDisposable()

    open fun destroy() {
        // clear, unlike dispose, leaves the container usable after destroy.
        compositeDisposable.clear()
    }

    protected fun <T> execute(single: Single<T>): Single<T> =
        single.subscribeOn(subscriberOn.scheduler).observeOn(observerOn.scheduler)

    fun setupBarCharts(bar: ProgressBar, realized: Int, goal: Int, durationMillis: Long){
        bar.max = 100
        // Integer percentage capped at 100: realized 30, goal 40 gives 75, and realized 50, goal
        // 40 gives 125, shown as 100.
        val barWidth = ((realized * 100) / goal).let { if(it > 100) 100 else it }
        ObjectAnimator.ofInt(bar, "progress", 0, barWidth).apply {
            duration = durationMillis
            interpolator = AccelerateInterpolator()
            start()
        }
        bar.progress = barWidth
    }

    fun setupBarCharts(bar: ProgressBar, progress: Float, durationMillis: Long){
        bar.max = 100
        // The fraction is truncated, not capped: 0.456 gives 45.
        val barWidth = (progress * 100).toInt()
        ObjectAnimator.ofInt(bar, "progress", 0, barWidth).apply {
            duration = durationMillis
            interpolator = AccelerateInterpolator()
            start()
        }
        bar.progress = barWidth
    }
}
