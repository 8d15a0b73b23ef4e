/*
 * Fills the presenter field of an existing ProfileFragment with a FeedPresenter. injectMembers
 * takes one from the stored Provider per call and assigns it through the static injectPresenter.
 */
package br.com.qualerio.progress.presentation.fragments;

import br.com.qualerio.progress.presentation.presenters.FeedPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ProfileFragment_MembersInjector implements MembersInjector<ProfileFragment> {
  private final Provider<FeedPresenter> presenterProvider;

  public ProfileFragment_MembersInjector(Provider<FeedPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<ProfileFragment> create(Provider<FeedPresenter> presenterProvider) {
    return new ProfileFragment_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(ProfileFragment instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(ProfileFragment instance, FeedPresenter presenter) {
    // Writes the field directly, so the field cannot be private to ProfileFragment; a null
    // presenter is stored as given.
    instance.presenter = presenter;
  }
}
