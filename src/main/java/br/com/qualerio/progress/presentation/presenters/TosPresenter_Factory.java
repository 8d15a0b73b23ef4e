/*
 * Builds a TosPresenter on each get() call from three providers stored at construction. It passes
 * a TosRepository, a ThreadExecutor and a PostThreadExecutor to the constructor in that order, and
 * create takes the same order.
 */
package br.com.qualerio.progress.presentation.presenters;

import br.com.qualerio.progress.data.repository.TosRepository;
import br.com.qualerio.progress.di.PostThreadExecutor;
import br.com.qualerio.progress.di.ThreadExecutor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TosPresenter_Factory implements Factory<TosPresenter> {
  private final Provider<TosRepository> tosRepositoryProvider;

  private final Provider<ThreadExecutor> subscriberOnProvider;

  private final Provider<PostThreadExecutor> observerOnProvider;

  public TosPresenter_Factory(
      Provider<TosRepository> tosRepositoryProvider,
      Provider<ThreadExecutor> subscriberOnProvider,
      Provider<PostThreadExecutor> observerOnProvider) {
    this.tosRepositoryProvider = tosRepositoryProvider;
    this.subscriberOnProvider = subscriberOnProvider;
    this.observerOnProvider = observerOnProvider;
  }

  @Override
  public TosPresenter get() {
    // Each call fetches all three dependencies again and returns a new presenter; nothing is held
    // between calls except the providers themselves.
    return new TosPresenter(tosRepositoryProvider.get(), subscriberOnProvider.get(), observerOnProvider.get());
  }

  public static TosPresenter_Factory create(
      Provider<TosRepository> tosRepositoryProvider,
      Provider<ThreadExecutor> subscriberOnProvider,
      Provider<PostThreadExecutor> observerOnProvider) {
    return new TosPresenter_Factory(tosRepositoryProvider, subscriberOnProvider, observerOnProvider);
  }
}
