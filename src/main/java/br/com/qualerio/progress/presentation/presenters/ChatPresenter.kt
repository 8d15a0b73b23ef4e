/*
 * Fetches and posts chat exchanges through the reactive API service and hands each ChatRequest
 * result or error to callbacks supplied by the caller. Each call wraps the service observable with
 * execute, subscribes to it and adds the subscription to compositeDisposable. getChat is guarded
 * by isRefreshing, so a second fetch is ignored while one is pending. postChat has no such guard,
 * so posts can overlap.
 */
package br.com.qualerio.progress.presentation.presenters

import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.requests.ChatRequest
import br.com.qualerio.progress.data.model.requests.LoginMessage
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BasePresenter
import io.reactivex.rxkotlin.addTo

class ChatPresenter(
        subscriberOn: ThreadExecutor,
        observerOn: PostThreadExecutor
) : BasePresenter(subscriberOn, observerOn) {

    /**
     * Set when getChat starts a fetch and cleared in both the success and error handlers. While it
     * is true, further getChat calls return without doing anything.
     */
    private var isRefreshing = false

    fun getChat(
            onSuccess: (chatRequest: ChatRequest) -> Unit,
            onError: ((error: Throwable) -> Unit)? = null
    ) {
        if (!isRefreshing) {
            // The flag is set before subscribing, so any call made while the request is running
            // sees it as in flight.
            isRefreshing = true
            val disposable = execute(APIClient.getReactiveService()?.getChat()!!)
                    .subscribe(
                            {
                                onSuccess(it)
                                isRefreshing = false
                            },
                            {
                                onError?.invoke(it)
                                isRefreshing = false
                            }
                    )
            disposable.addTo(compositeDisposable)
        }
    }

    fun postChat(
            answer: LoginMessage,
            onSuccess: (chatRequest: ChatRequest) -> Unit,
            onError: ((error: Throwable) -> Unit)? = null
    ) {
        val disposable = execute(APIClient.getReactiveService()?.postChat(answer)!!)
                .subscribe(
                        {
                            onSuccess(it)
                        },
                        {
                            onError?.invoke(it)
                        }
                )
        disposable.addTo(compositeDisposable)
    }
}
