/*
 * Sets the presenter field of a MapResumeActivity. injectMembers asks the ExercisePresenter
 * provider for a value and passes it to the static injectPresenter.
 */
package br.com.qualerio.progress.presentation.activity.audio_training;

import br.com.qualerio.progress.presentation.presenters.ExercisePresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MapResumeActivity_MembersInjector implements MembersInjector<MapResumeActivity> {
  private final Provider<ExercisePresenter> presenterProvider;

  public MapResumeActivity_MembersInjector(Provider<ExercisePresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<MapResumeActivity> create(
      Provider<ExercisePresenter> presenterProvider) {
    return new MapResumeActivity_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(MapResumeActivity instance) {
    // The provider is consulted on every call, so reuse of one presenter across activities depends
    // on that provider.
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(MapResumeActivity instance, ExercisePresenter presenter) {
    // A direct field write with no null check.
    instance.presenter = presenter;
  }
}
