/*
 * Builds an ExercisePresenter on every get() call by pulling an ExerciseRepository, a
 * ThreadExecutor and a PostThreadExecutor from three stored providers. It passes them to the
 * constructor in that order, and create takes its arguments in the same order.
 */
package br.com.qualerio.progress.presentation.presenters;

import br.com.qualerio.progress.data.repository.ExerciseRepository;
import br.com.qualerio.progress.di.PostThreadExecutor;
import br.com.qualerio.progress.di.ThreadExecutor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ExercisePresenter_Factory implements Factory<ExercisePresenter> {
  private final Provider<ExerciseRepository> exerciseRepositoryProvider;

  private final Provider<ThreadExecutor> subscriberOnProvider;

  private final Provider<PostThreadExecutor> observerOnProvider;

  public ExercisePresenter_Factory(
      Provider<ExerciseRepository> exerciseRepositoryProvider,
      Provider<ThreadExecutor> subscriberOnProvider,
      Provider<PostThreadExecutor> observerOnProvider) {
    this.exerciseRepositoryProvider = exerciseRepositoryProvider;
    this.subscriberOnProvider = subscriberOnProvider;
    this.observerOnProvider = observerOnProvider;
  }

  @Override
  public ExercisePresenter get() {
    // Providers are read left to right, repository first. Each call yields a new presenter, though
    // the dependencies may be shared if their providers hand back the same instances.
    return new ExercisePresenter(exerciseRepositoryProvider.get(), subscriberOnProvider.get(), observerOnProvider.get());
  }

  public static ExercisePresenter_Factory create(
      Provider<ExerciseRepository> exerciseRepositoryProvider,
      Provider<ThreadExecutor> subscriberOnProvider,
      Provider<PostThreadExecutor> observerOnProvider) {
    return new ExercisePresenter_Factory(exerciseRepositoryProvider, subscriberOnProvider, observerOnProvider);
  }
}
