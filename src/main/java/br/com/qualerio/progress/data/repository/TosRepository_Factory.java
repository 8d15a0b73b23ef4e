/*
 * Supplies TosRepository objects to Dagger: each get call reads a Context from the held provider
 * and builds a new repository with it.
 */
package br.com.qualerio.progress.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TosRepository_Factory implements Factory<TosRepository> {
  private final Provider<Context> contextProvider;

  public TosRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TosRepository get() {
    // Each call yields a separate repository instance.
    return new TosRepository(contextProvider.get());
  }

  public static TosRepository_Factory create(Provider<Context> contextProvider) {
    return new TosRepository_Factory(contextProvider);
  }
}
