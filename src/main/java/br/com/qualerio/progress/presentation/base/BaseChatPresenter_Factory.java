/*
 * Dagger factory that builds a new BaseChatPresenter on every get call, using a ThreadExecutor and
 * a PostThreadExecutor taken from its two providers at that moment. The static create method is
 * the entry point a component uses to wire it in.
 */
package br.com.qualerio.progress.presentation.base;

import br.com.qualerio.progress.di.PostThreadExecutor;
import br.com.qualerio.progress.di.ThreadExecutor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BaseChatPresenter_Factory implements Factory<BaseChatPresenter> {
  private final Provider<ThreadExecutor> subscriberOnProvider;

  private final Provider<PostThreadExecutor> observerOnProvider;

  public BaseChatPresenter_Factory(Provider<ThreadExecutor> subscriberOnProvider,
      Provider<PostThreadExecutor> observerOnProvider) {
    this.subscriberOnProvider = subscriberOnProvider;
    this.observerOnProvider = observerOnProvider;
  }

  @Override
  public BaseChatPresenter get() {
    // Both providers are resolved on each call, so whether the executors are shared depends on the
    // providers passed in.
    return new BaseChatPresenter(subscriberOnProvider.get(), observerOnProvider.get());
  }

  public static BaseChatPresenter_Factory create(
      Provider<ThreadExecutor> subscriberOnProvider,
      Provider<PostThreadExecutor> observerOnProvider) {
    return new BaseChatPresenter_Factory(subscriberOnProvider, observerOnProvider);
  }
}
