/*
 * Fills the tosPresenter field of a LoadingActivity. A TosPresenter is fetched from the provider
 * in injectMembers and written in the static injectTosPresenter.
 */
package br.com.qualerio.progress.presentation.activity.loading;

import br.com.qualerio.progress.presentation.presenters.TosPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LoadingActivity_MembersInjector implements MembersInjector<LoadingActivity> {
  private final Provider<TosPresenter> tosPresenterProvider;

  public LoadingActivity_MembersInjector(Provider<TosPresenter> tosPresenterProvider) {
    this.tosPresenterProvider = tosPresenterProvider;
  }

  public static MembersInjector<LoadingActivity> create(Provider<TosPresenter> tosPresenterProvider) {
    return new LoadingActivity_MembersInjector(tosPresenterProvider);
  }

  @Override
  public void injectMembers(LoadingActivity instance) {
    // There is one provider call per injection, so sharing an instance depends on the provider.
    injectTosPresenter(instance, tosPresenterProvider.get());
  }

  public static void injectTosPresenter(LoadingActivity instance, TosPresenter tosPresenter) {
    // Written as given, with no null check.
    instance.tosPresenter = tosPresenter;
  }
}
