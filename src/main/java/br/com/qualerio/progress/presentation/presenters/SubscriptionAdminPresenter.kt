/*
 * Requests a subscription-admin token for an email through SubscriptionAdminRepository, stores it
 * in AuthPreferences and reports it to the caller. The executors and the repository are supplied
 * through the @Inject constructor.
 */
package br.com.qualerio.progress.presentation.presenters

import br.com.qualerio.progress.data.model.responses.SubscriptionAdminResponse
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.data.repository.SubscriptionAdminRepository
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BasePresenter
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import javax.inject.Inject

class SubscriptionAdminPresenter @Inject constructor(
    subscriberOn: ThreadExecutor, observerOn: PostThreadExecutor,
    private val subscriptionAdminRepository: SubscriptionAdminRepository
) : BasePresenter(subscriberOn, observerOn) {

    fun getSubsAdminToken(email: String, onSuccess: (String) -> Unit, onError: ((Throwable) -> Unit)? = null) {
        // When the repository returns null, no request is made and neither callback is invoked.
        subscriptionAdminRepository.getSubsAdminToken(email)
            ?.run {
                execute(this).subscribe(
                    object : Consumer<SubscriptionAdminResponse> {
                        override fun accept(data: SubscriptionAdminResponse) {
                            // The token is saved before onSuccess runs, so the callback can
                            // already read it from AuthPreferences.
                            AuthPreferences.setSubscriptionToken(data.token)
                            onSuccess(data.token)
                        }
                    },
                    object : Consumer<Throwable> {
                        override fun accept(e: Throwable) {
                            // When onError is left null, failures are dropped without notice.
                            onError?.invoke(e)
                        }
                    }
                ).addTo(compositeDisposable)
            }
    }
}
