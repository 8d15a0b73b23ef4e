/*
 * Supplies ExerciseRepository objects to Dagger: each get call reads a Context from the held
 * provider and builds a new repository with it.
 */
package br.com.qualerio.progress.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ExerciseRepository_Factory implements Factory<ExerciseRepository> {
  private final Provider<Context> contextProvider;

  public ExerciseRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ExerciseRepository get() {
    // No caching here, so every call gives a new repository.
    return new ExerciseRepository(contextProvider.get());
  }

  public static ExerciseRepository_Factory create(Provider<Context> contextProvider) {
    return new ExerciseRepository_Factory(contextProvider);
  }
}
