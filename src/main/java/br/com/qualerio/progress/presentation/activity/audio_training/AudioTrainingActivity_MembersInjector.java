/*
 * Fills two fields of an AudioTrainingActivity, the ExercisePresenter and the
 * StopwatchPreferences, each from its own provider. injectMembers fetches both values and passes
 * each to its own static setter. Those setters can also be called on their own.
 */
package br.com.qualerio.progress.presentation.activity.audio_training;

import br.com.qualerio.progress.data.preferences.StopwatchPreferences;
import br.com.qualerio.progress.presentation.presenters.ExercisePresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AudioTrainingActivity_MembersInjector
    implements MembersInjector<AudioTrainingActivity> {
  private final Provider<ExercisePresenter> presenterProvider;

  private final Provider<StopwatchPreferences> stopwatchPreferencesProvider;

  public AudioTrainingActivity_MembersInjector(
      Provider<ExercisePresenter> presenterProvider,
      Provider<StopwatchPreferences> stopwatchPreferencesProvider) {
    this.presenterProvider = presenterProvider;
    this.stopwatchPreferencesProvider = stopwatchPreferencesProvider;
  }

  public static MembersInjector<AudioTrainingActivity> create(
      Provider<ExercisePresenter> presenterProvider,
      Provider<StopwatchPreferences> stopwatchPreferencesProvider) {
    return new AudioTrainingActivity_MembersInjector(presenterProvider, stopwatchPreferencesProvider);
  }

  @Override
  public void injectMembers(AudioTrainingActivity instance) {
    // The presenter is fetched and set before the stopwatch preferences. If the second provider
    // throws, the activity is left with only the presenter set.
    injectPresenter(instance, presenterProvider.get());
    injectStopwatchPreferences(instance, stopwatchPreferencesProvider.get());
  }

  public static void injectPresenter(AudioTrainingActivity instance, ExercisePresenter presenter) {
    instance.presenter = presenter;
  }

  public static void injectStopwatchPreferences(
      AudioTrainingActivity instance, StopwatchPreferences stopwatchPreferences) {
    // Assigned as given with no null check, overwriting any earlier value.
    instance.stopwatchPreferences = stopwatchPreferences;
  }
}
