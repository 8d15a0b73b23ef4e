/*
 * Supplies SearchTrainingRepository objects to Dagger: each get call reads a Context from the held
 * provider and builds a new repository from it.
 */
package br.com.qualerio.progress.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SearchTrainingRepository_Factory implements Factory<SearchTrainingRepository> {
  private final Provider<Context> contextProvider;

  public SearchTrainingRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SearchTrainingRepository get() {
    // Separate instance per call; sharing one needs a scoped provider.
    return new SearchTrainingRepository(contextProvider.get());
  }

  public static SearchTrainingRepository_Factory create(Provider<Context> contextProvider) {
    return new SearchTrainingRepository_Factory(contextProvider);
  }
}
