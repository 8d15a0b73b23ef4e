/*
 * Fetches the filter options for a training and asks the service for a workout generated from the
 * chosen filters, handing each result to callbacks supplied by the caller. The filter fetch is
 * guarded by a flag, so only one such request runs at a time. Each subscription is added to the
 * inherited composite disposable, so disposing that container ends delivery of any pending
 * results.
 */
package br.com.qualerio.progress.presentation.presenters

import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.Filter
import br.com.qualerio.progress.data.model.Workout
import br.com.qualerio.progress.data.model.requests.FilterRequest
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BasePresenter
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

class FilterPresenter(subscriberOn: ThreadExecutor, observerOn: PostThreadExecutor) :
        BasePresenter(subscriberOn, observerOn) {

    /**
     * Set when a filter request starts and cleared when its success or error callback runs; while
     * it is set, further performCall calls return at once, with no request and no callback.
     */
    private var isRefreshing = false

    fun performCall(trainingId: String,
                    onSuccess: ((List<Filter>) -> Unit), onError: (() -> Unit)? = null) {
        if (!isRefreshing) {
            isRefreshing = true
            execute(APIClient.reactiveService?.getTrainingFilters(trainingId)!!)
                    .subscribe(Consumer {
                        // The flag is cleared in both branches, so a failed request does not block
                        // later calls.
                        isRefreshing = false
                        onSuccess(it.filters)
                    }, Consumer {
                        isRefreshing = false
                        onError?.invoke()
                    }).addTo(compositeDisposable)
        }
    }

    fun getTraining(
                    trainingId: String,
                    filterList: List<Filter>,
                    onSuccess: ((Workout) -> Unit), onError: ((Throwable) -> Unit)? = null) {

        // The request is built as FilterRequest(true, filterList), so the first argument is always
        // true.
        execute(APIClient.reactiveService?.generateTraining(trainingId, FilterRequest(true, filterList))!!)
                .subscribe(Consumer {
                    val items = it.workout.items

                    // When the generated workout has null items, neither callback runs, and the
                    // caller gets no signal for that response.
                    if (items != null) {
                        onSuccess(it.workout)
                    }

                }, Consumer {
                    onError?.invoke(it)
                }).addTo(compositeDisposable)
    }
}
