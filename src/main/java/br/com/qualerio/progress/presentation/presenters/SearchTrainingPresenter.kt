/*
 * Runs the two search-training requests: one loads the trainings offered for search and the other
 * reports a typed term. Both go through execute with the injected executors, and their
 * subscriptions are added to compositeDisposable.
 */
package br.com.qualerio.progress.presentation.presenters

import br.com.qualerio.progress.data.model.responses.SearchTrainingsResponse
import br.com.qualerio.progress.data.repository.SearchTrainingRepository
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BasePresenter
import io.reactivex.Single
import io.reactivex.rxkotlin.addTo
import javax.inject.Inject
import timber.log.Timber

class SearchTrainingPresenter @Inject constructor(
    private val searchTrainingRepository: SearchTrainingRepository,
    subscriberOn: ThreadExecutor,
    observerOn: PostThreadExecutor
) : BasePresenter(subscriberOn, observerOn) {

    /**
     * A response with success false reaches onError as null.
     */
    fun getTrainingsForSearch(onSuccess: (SearchTrainingsResponse) -> Unit, onError: (Throwable?) -> Unit) {
        // If the repository returns a null Single, the method returns before subscribing, so
        // neither callback runs.
        execute(searchTrainingRepository.getTrainingsForSearch() ?: return)
            .subscribe({ if (it.success) onSuccess(it) else onError(null) }, { onError(it) })
            .addTo(compositeDisposable)
    }

    /**
     * Records the term typed; the answer is not used.
     */
    fun postSearchTerm(term: String, selectedTags: List<String>) {
        val call = searchTrainingRepository.postSearchTerm(term, selectedTags) ?: return
        // The Retrofit Call blocks, so it runs inside fromCallable and starts only when execute
        // subscribes the Single. Failures are only logged.
        execute(Single.fromCallable { call.execute() })
            .subscribe({}, { Timber.e(it) })
            .addTo(compositeDisposable)
    }
}
