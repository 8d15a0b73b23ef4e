/*
 * Builds a TrainingPlanPresenter on every get() call by reading a TrainingPlanRepository, a
 * ThreadExecutor and a PostThreadExecutor from the three providers held since construction. It
 * passes them to the constructor in that order, and create takes the same order.
 */
package br.com.qualerio.progress.presentation.presenters;

import br.com.qualerio.progress.data.repository.TrainingPlanRepository;
import br.com.qualerio.progress.di.PostThreadExecutor;
import br.com.qualerio.progress.di.ThreadExecutor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TrainingPlanPresenter_Factory implements Factory<TrainingPlanPresenter> {
  /**
   * First provider read on each get(), so its failure stops the call before either executor is
   * requested.
   */
  private final Provider<TrainingPlanRepository> trainingPlanRepositoryProvider;

  private final Provider<ThreadExecutor> subscriberOnProvider;

  private final Provider<PostThreadExecutor> observerOnProvider;

  public TrainingPlanPresenter_Factory(
      Provider<TrainingPlanRepository> trainingPlanRepositoryProvider,
      Provider<ThreadExecutor> subscriberOnProvider,
      Provider<PostThreadExecutor> observerOnProvider) {
    this.trainingPlanRepositoryProvider = trainingPlanRepositoryProvider;
    this.subscriberOnProvider = subscriberOnProvider;
    this.observerOnProvider = observerOnProvider;
  }

  @Override
  public TrainingPlanPresenter get() {
    // Nothing is cached here: two calls give two presenters, which share dependencies only if the
    // providers return the same instances.
    return new TrainingPlanPresenter(trainingPlanRepositoryProvider.get(), subscriberOnProvider.get(), observerOnProvider.get());
  }

  public static TrainingPlanPresenter_Factory create(
      Provider<TrainingPlanRepository> trainingPlanRepositoryProvider,
      Provider<ThreadExecutor> subscriberOnProvider,
      Provider<PostThreadExecutor> observerOnProvider) {
    return new TrainingPlanPresenter_Factory(trainingPlanRepositoryProvider, subscriberOnProvider, observerOnProvider);
  }
}
