/*
 * Builds a SubscriptionAdminPresenter on each get() call from three stored providers. Unlike the
 * repository-first presenter factories in this package, its order is ThreadExecutor, then
 * PostThreadExecutor, then SubscriptionAdminRepository. The constructor, create and get all follow
 * that order, so a change to the presenter's parameters has to keep all three in step.
 */
package br.com.qualerio.progress.presentation.presenters;

import br.com.qualerio.progress.data.repository.SubscriptionAdminRepository;
import br.com.qualerio.progress.di.PostThreadExecutor;
import br.com.qualerio.progress.di.ThreadExecutor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SubscriptionAdminPresenter_Factory implements Factory<SubscriptionAdminPresenter> {
  private final Provider<ThreadExecutor> subscriberOnProvider;

  private final Provider<PostThreadExecutor> observerOnProvider;

  /**
   * Stored last, matching the repository's last place in the presenter constructor.
   */
  private final Provider<SubscriptionAdminRepository> subscriptionAdminRepositoryProvider;

  public SubscriptionAdminPresenter_Factory(
      Provider<ThreadExecutor> subscriberOnProvider,
      Provider<PostThreadExecutor> observerOnProvider,
      Provider<SubscriptionAdminRepository> subscriptionAdminRepositoryProvider) {
    this.subscriberOnProvider = subscriberOnProvider;
    this.observerOnProvider = observerOnProvider;
    this.subscriptionAdminRepositoryProvider = subscriptionAdminRepositoryProvider;
  }

  @Override
  public SubscriptionAdminPresenter get() {
    // Both executors are fetched before the repository, as the constructor expects; each call
    // returns a new presenter, with nothing cached.
    return new SubscriptionAdminPresenter(subscriberOnProvider.get(), observerOnProvider.get(), subscriptionAdminRepositoryProvider.get());
  }

  public static SubscriptionAdminPresenter_Factory create(
      Provider<ThreadExecutor> subscriberOnProvider,
      Provider<PostThreadExecutor> observerOnProvider,
      Provider<SubscriptionAdminRepository> subscriptionAdminRepositoryProvider) {
    return new SubscriptionAdminPresenter_Factory(subscriberOnProvider, observerOnProvider, subscriptionAdminRepositoryProvider);
  }
}
