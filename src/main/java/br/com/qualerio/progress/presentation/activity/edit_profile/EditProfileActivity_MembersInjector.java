/*
 * Sets the presenter field of an EditProfileActivity. injectMembers fetches a FeedPresenter from
 * its provider and hands it to the static injectPresenter, which callers may also use directly.
 */
package br.com.qualerio.progress.presentation.activity.edit_profile;

import br.com.qualerio.progress.presentation.presenters.FeedPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EditProfileActivity_MembersInjector
    implements MembersInjector<EditProfileActivity> {
  private final Provider<FeedPresenter> presenterProvider;

  public EditProfileActivity_MembersInjector(Provider<FeedPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<EditProfileActivity> create(
      Provider<FeedPresenter> presenterProvider) {
    return new EditProfileActivity_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(EditProfileActivity instance) {
    // The provider is asked on each call, and this class keeps no instance of its own.
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(EditProfileActivity instance, FeedPresenter presenter) {
    // There is no null check on the argument.
    instance.presenter = presenter;
  }
}
