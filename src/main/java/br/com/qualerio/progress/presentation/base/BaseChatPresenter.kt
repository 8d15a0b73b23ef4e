package br.com.qualerio.progress.presentation.base

import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor

import javax.inject.Inject

/**
 * Base of the chat scene's presenters: the same executors, execute and destroy as BasePresenter.
 */
open class BaseChatPresenter @Inject constructor(subscriberOn: ThreadExecutor, observerOn: PostThreadExecutor) :
    BasePresenter(subscriberOn, observerOn)
