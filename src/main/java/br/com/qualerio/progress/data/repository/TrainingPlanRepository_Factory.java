/*
 * Supplies TrainingPlanRepository objects to Dagger: each get call reads a Context from the held
 * provider and builds a new repository from it.
 */
package br.com.qualerio.progress.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TrainingPlanRepository_Factory implements Factory<TrainingPlanRepository> {
  private final Provider<Context> contextProvider;

  public TrainingPlanRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TrainingPlanRepository get() {
    // A new repository on every call; nothing here caches one.
    return new TrainingPlanRepository(contextProvider.get());
  }

  public static TrainingPlanRepository_Factory create(Provider<Context> contextProvider) {
    return new TrainingPlanRepository_Factory(contextProvider);
  }
}
