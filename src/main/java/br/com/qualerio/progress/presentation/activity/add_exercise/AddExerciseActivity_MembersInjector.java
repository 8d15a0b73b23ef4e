/*
 * Sets the presenter field of an AddExerciseActivity from an ExercisePresenter provider.
 * injectMembers fetches the value, and the static injectPresenter does the write.
 */
package br.com.qualerio.progress.presentation.activity.add_exercise;

import br.com.qualerio.progress.presentation.presenters.ExercisePresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AddExerciseActivity_MembersInjector
    implements MembersInjector<AddExerciseActivity> {
  private final Provider<ExercisePresenter> presenterProvider;

  public AddExerciseActivity_MembersInjector(Provider<ExercisePresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<AddExerciseActivity> create(
      Provider<ExercisePresenter> presenterProvider) {
    return new AddExerciseActivity_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(AddExerciseActivity instance) {
    // One presenter is fetched per call, so injecting the same activity twice replaces the earlier
    // presenter.
    injectPresenter(instance, presenterProvider.get());
  }

  public static void injectPresenter(AddExerciseActivity instance, ExercisePresenter presenter) {
    // There is no null check, and the value is stored as given.
    instance.presenter = presenter;
  }
}
