/*
 * Creates a FeedPresenter on each get() call. It hands the constructor a ThreadExecutor and a
 * PostThreadExecutor taken from the two providers stored at construction. No caching happens here,
 * so every call returns a separate instance.
 */
package br.com.qualerio.progress.presentation.presenters;

import br.com.qualerio.progress.di.PostThreadExecutor;
import br.com.qualerio.progress.di.ThreadExecutor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FeedPresenter_Factory implements Factory<FeedPresenter> {
  private final Provider<ThreadExecutor> subscriberOnProvider;

  private final Provider<PostThreadExecutor> observerOnProvider;

  public FeedPresenter_Factory(
      Provider<ThreadExecutor> subscriberOnProvider,
      Provider<PostThreadExecutor> observerOnProvider) {
    this.subscriberOnProvider = subscriberOnProvider;
    this.observerOnProvider = observerOnProvider;
  }

  @Override
  public FeedPresenter get() {
    // Executors are read in the constructor's order, ThreadExecutor first and then
    // PostThreadExecutor.
    return new FeedPresenter(subscriberOnProvider.get(), observerOnProvider.get());
  }

  public static FeedPresenter_Factory create(
      Provider<ThreadExecutor> subscriberOnProvider,
      Provider<PostThreadExecutor> observerOnProvider) {
    return new FeedPresenter_Factory(subscriberOnProvider, observerOnProvider);
  }
}
