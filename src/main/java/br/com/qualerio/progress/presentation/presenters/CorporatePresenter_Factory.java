/*
 * Builds a CorporatePresenter on each get() call from two providers: the ThreadExecutor becomes
 * the first constructor argument and the PostThreadExecutor the second. Both providers are fixed
 * at construction, and create is a static wrapper around the constructor.
 */
package br.com.qualerio.progress.presentation.presenters;

import br.com.qualerio.progress.di.PostThreadExecutor;
import br.com.qualerio.progress.di.ThreadExecutor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CorporatePresenter_Factory implements Factory<CorporatePresenter> {
  private final Provider<ThreadExecutor> subscriberOnProvider;

  private final Provider<PostThreadExecutor> observerOnProvider;

  public CorporatePresenter_Factory(
      Provider<ThreadExecutor> subscriberOnProvider,
      Provider<PostThreadExecutor> observerOnProvider) {
    this.subscriberOnProvider = subscriberOnProvider;
    this.observerOnProvider = observerOnProvider;
  }

  @Override
  public CorporatePresenter get() {
    // Each call makes a fresh presenter; nothing is cached in this class.
    return new CorporatePresenter(subscriberOnProvider.get(), observerOnProvider.get());
  }

  public static CorporatePresenter_Factory create(
      Provider<ThreadExecutor> subscriberOnProvider,
      Provider<PostThreadExecutor> observerOnProvider) {
    return new CorporatePresenter_Factory(subscriberOnProvider, observerOnProvider);
  }
}
