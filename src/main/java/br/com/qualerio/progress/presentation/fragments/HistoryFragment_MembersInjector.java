/*
 * Sets the feedPresenter field of a HistoryFragment that already exists. injectMembers pulls one
 * FeedPresenter from the held Provider per call and passes it to the static injectFeedPresenter,
 * which writes the field.
 */
package br.com.qualerio.progress.presentation.fragments;

import br.com.qualerio.progress.presentation.presenters.FeedPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HistoryFragment_MembersInjector implements MembersInjector<HistoryFragment> {
  private final Provider<FeedPresenter> feedPresenterProvider;

  public HistoryFragment_MembersInjector(Provider<FeedPresenter> feedPresenterProvider) {
    this.feedPresenterProvider = feedPresenterProvider;
  }

  public static MembersInjector<HistoryFragment> create(
      Provider<FeedPresenter> feedPresenterProvider) {
    return new HistoryFragment_MembersInjector(feedPresenterProvider);
  }

  @Override
  public void injectMembers(HistoryFragment instance) {
    // Calling injectMembers again on the same fragment fetches another value from the provider and
    // overwrites the field.
    injectFeedPresenter(instance, feedPresenterProvider.get());
  }

  public static void injectFeedPresenter(HistoryFragment instance, FeedPresenter feedPresenter) {
    instance.feedPresenter = feedPresenter;
  }
}
