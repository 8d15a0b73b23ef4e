/*
 * Sends onboarding chat messages to the API for LoginChatActivity and hands each reply back to it.
 * Both performCall overloads hide the keyboard and post through reactiveService.postOnboarding,
 * wrapped by the inherited execute. Each reply goes to handleMessage and each error to
 * handleRequestError, and every subscription is added to the inherited compositeDisposable.
 */
package br.com.qualerio.progress.presentation.presenters

import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.requests.LoginMessage
import br.com.qualerio.progress.data.model.requests.LoginMessageRequest
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.activity.login.LoginChatActivity
import br.com.qualerio.progress.presentation.base.BasePresenter
import br.com.qualerio.progress.presentation.base.hideKeyboard
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

class LoginChatPresenter(val activity: LoginChatActivity,
                         subscriberOn: ThreadExecutor,
                         observerOn: PostThreadExecutor) : BasePresenter(subscriberOn, observerOn) {

    /**
     * Builds a new message whose id is the given state. Metadata is attached only when a non-null
     * value is passed; otherwise the field keeps its default.
     */
    fun performCall(state: String = "", metadata: String? = null) {
        val data = LoginMessage(id = state)
        metadata?.let { data.metadata = it }
        activity.hideKeyboard()

        // If APIClient.reactiveService is null, the !! throws a NullPointerException here, after
        // the keyboard has already been hidden.
        execute(APIClient.reactiveService?.postOnboarding(data)!!).subscribe(object : Consumer<LoginMessageRequest> {
            override fun accept(data: LoginMessageRequest) {
                activity.handleMessage(data)
            }
        }, object : Consumer<Throwable> {
            override fun accept(throwable: Throwable) {
                activity.handleRequestError(throwable)
            }
        }).addTo(compositeDisposable)
    }

    /**
     * Posts the message carried by an earlier reply unchanged, instead of building a new one.
     */
    fun performCall(data: LoginMessageRequest) {
        activity.hideKeyboard()

        execute(APIClient.reactiveService?.postOnboarding(data.message)!!).subscribe(object : Consumer<LoginMessageRequest> {
            override fun accept(data: LoginMessageRequest) {
                activity.handleMessage(data)
            }
        }, object : Consumer<Throwable> {
            override fun accept(throwable: Throwable) {
                activity.handleRequestError(throwable)
            }
        }).addTo(compositeDisposable)
    }
}
