/*
 * Sends a corporate redeem request for an external id and passes the server's message, or the
 * error, to the caller's callbacks, keeping the subscription in compositeDisposable.
 */
package br.com.qualerio.progress.presentation.presenters

import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.requests.CorporateRedeemRequest
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BasePresenter
import io.reactivex.rxkotlin.addTo
import javax.inject.Inject

class CorporatePresenter @Inject constructor(
        subscriberOn: ThreadExecutor,
        observerOn: PostThreadExecutor
) : BasePresenter(subscriberOn, observerOn) {

    fun postCorporateRedeem (
            externalId: String,
            onSuccess: (message: String?) -> Unit,
            onError: ((error: Throwable) -> Unit)? = null
    ) {
        // When the reactive service is null, the whole block is skipped and neither callback runs.
        APIClient.getReactiveService()?.let {
            val disposable = execute(it.postCorporateRedeem(CorporateRedeemRequest(externalId)))
                    .subscribe(
                            { request ->
                                onSuccess(request.message)
                            },
                            { error ->
                                error.printStackTrace()
                                // The stack trace is printed before the optional callback, so
                                // errors are logged even when onError is null.
                                onError?.invoke(error)
                            }
                    )
            disposable.addTo(compositeDisposable)
        }
    }
}
