/*
 * Sets the presenter field on a FeedFragment that already exists. injectMembers asks the held
 * Provider for a FeedPresenter on each call and passes it to the static injectPresenter, which
 * assigns the field directly.
 */
package br.com.qualerio.progress.presentation.fragments;

import br.com.qualerio.progress.presentation.presenters.FeedPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FeedFragment_MembersInjector implements MembersInjector<FeedFragment> {
  private final Provider<FeedPresenter> presenterProvider;

  public FeedFragment_MembersInjector(Provider<FeedPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<FeedFragment> create(Provider<FeedPresenter> presenterProvider) {
    return new FeedFragment_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(FeedFragment instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  /**
   * Being static, it can also be called with a presenter from any source, with no Provider
   * involved.
   */
  public static void injectPresenter(FeedFragment instance, FeedPresenter presenter) {
    instance.presenter = presenter;
  }
}
