/*
 * Presenter that only forwards its executors to BasePresenter and adds no requests or state of its
 * own.
 */
package br.com.qualerio.progress.presentation.presenters

import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BasePresenter

class PostPresenter(subscriberOn: ThreadExecutor,
                    observerOn: PostThreadExecutor) : BasePresenter(subscriberOn, observerOn) {

}
