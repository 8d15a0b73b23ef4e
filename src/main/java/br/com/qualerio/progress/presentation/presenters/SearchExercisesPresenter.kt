/*
 * Fetches the exercise list from the API and hands it to callbacks supplied by the caller, with
 * only one request in flight at a time through isRefreshing.
 */
package br.com.qualerio.progress.presentation.presenters

import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.Exercise
import br.com.qualerio.progress.data.model.requests.ExercisesListRequest
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BasePresenter
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

class SearchExercisesPresenter(subscriberOn: ThreadExecutor,
                               observerOn: PostThreadExecutor) : BasePresenter(subscriberOn, observerOn) {

    private var isRefreshing = false

    /**
     * onSuccess runs only when the response's success flag is true. onError defaults to a no-op,
     * so callers may leave it out. A call made while an earlier one is still pending is dropped,
     * and neither callback runs for it.
     */
    fun getExercisesList(onSuccess: (List<Exercise>) -> Unit,
                         onError: (Throwable) -> Unit = {}) {

        if (!isRefreshing) {

            isRefreshing = true

            execute(APIClient.reactiveService?.getExercisesList()!!).subscribe(object : Consumer<ExercisesListRequest> {
                override fun accept(data: ExercisesListRequest) {
                    if (data.success) {
                        onSuccess(data.exercises)
                    }
                    // Reset on both the success and error paths so the next call can start a new
                    // request.
                    isRefreshing = false
                }
            }, object : Consumer<Throwable> {
                override fun accept(throwable: Throwable) {
                    isRefreshing = false
                    onError(throwable)
                }
            }).addTo(compositeDisposable)

        }
    }

}
