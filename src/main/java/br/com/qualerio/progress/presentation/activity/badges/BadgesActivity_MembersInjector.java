/*
 * Sets the presenter field of a BadgesActivity from a FeedPresenter provider. The value is fetched
 * in injectMembers and written in the static injectPresenter.
 */
package br.com.qualerio.progress.presentation.activity.badges;

import br.com.qualerio.progress.presentation.presenters.FeedPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BadgesActivity_MembersInjector implements MembersInjector<BadgesActivity> {
  private final Provider<FeedPresenter> presenterProvider;

  public BadgesActivity_MembersInjector(Provider<FeedPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<BadgesActivity> create(Provider<FeedPresenter> presenterProvider) {
    return new BadgesActivity_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(BadgesActivity instance) {
    // The provider is called afresh on each injection, and nothing is cached in this class.
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(BadgesActivity instance, FeedPresenter presenter) {
    // Stored as given, replacing any earlier value.
    instance.presenter = presenter;
  }
}
