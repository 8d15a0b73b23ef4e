/*
 * Fetches terms-of-service data from the repository and reports the result through callbacks the
 * caller supplies. A response whose success flag is set goes to onSuccess, while an unsuccessful
 * response or a stream error goes to the optional onError. The subscription is added to the
 * inherited compositeDisposable.
 */
package br.com.qualerio.progress.presentation.presenters

import br.com.qualerio.progress.data.model.responses.TosResponse
import br.com.qualerio.progress.data.repository.TosRepository
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BasePresenter
import io.reactivex.rxkotlin.addTo
import javax.inject.Inject

class TosPresenter @Inject constructor(
    var tosRepository: TosRepository,
    subscriberOn: ThreadExecutor,
    observerOn: PostThreadExecutor
) : BasePresenter(subscriberOn, observerOn) {

    fun getTos(onSuccess: (response: TosResponse) -> Unit, onError: (() -> Unit)? = null) {

        // If the repository returns null, the method returns at once and neither callback runs.
        val getDisposable = execute(tosRepository.getTos() ?: return)
            .subscribe(
                { tosResponse ->
                    if (tosResponse.success) {
                        onSuccess(tosResponse)
                    } else {
                        // With onError left at its default of null, a failed or unsuccessful
                        // request reports nothing to the caller.
                        onError?.invoke()
                    }
                },
                {
                    onError?.invoke()
                }
            )

        getDisposable.addTo(compositeDisposable)

    }
}
