/*
 * Builds a SearchTrainingPresenter on every get() call from three providers held since
 * construction. It passes the SearchTrainingRepository first, then the ThreadExecutor, then the
 * PostThreadExecutor, and create and the constructor take them in that same order.
 */
package br.com.qualerio.progress.presentation.presenters;

import br.com.qualerio.progress.data.repository.SearchTrainingRepository;
import br.com.qualerio.progress.di.PostThreadExecutor;
import br.com.qualerio.progress.di.ThreadExecutor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SearchTrainingPresenter_Factory implements Factory<SearchTrainingPresenter> {
  /**
   * Read anew on each get(), so the repository instance each presenter receives is whatever this
   * provider returns at that moment.
   */
  private final Provider<SearchTrainingRepository> searchTrainingRepositoryProvider;

  private final Provider<ThreadExecutor> subscriberOnProvider;

  private final Provider<PostThreadExecutor> observerOnProvider;

  public SearchTrainingPresenter_Factory(
      Provider<SearchTrainingRepository> searchTrainingRepositoryProvider,
      Provider<ThreadExecutor> subscriberOnProvider,
      Provider<PostThreadExecutor> observerOnProvider) {
    this.searchTrainingRepositoryProvider = searchTrainingRepositoryProvider;
    this.subscriberOnProvider = subscriberOnProvider;
    this.observerOnProvider = observerOnProvider;
  }

  @Override
  public SearchTrainingPresenter get() {
    // Fresh presenter per call; if any provider throws, no presenter is built and the exception
    // reaches the caller.
    return new SearchTrainingPresenter(searchTrainingRepositoryProvider.get(), subscriberOnProvider.get(), observerOnProvider.get());
  }

  public static SearchTrainingPresenter_Factory create(
      Provider<SearchTrainingRepository> searchTrainingRepositoryProvider,
      Provider<ThreadExecutor> subscriberOnProvider,
      Provider<PostThreadExecutor> observerOnProvider) {
    return new SearchTrainingPresenter_Factory(searchTrainingRepositoryProvider, subscriberOnProvider, observerOnProvider);
  }
}
