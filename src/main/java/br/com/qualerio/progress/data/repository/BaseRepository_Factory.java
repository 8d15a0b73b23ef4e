/*
 * Supplies BaseRepository objects to Dagger by pulling a Context from its provider on each get
 * call and passing it to a new repository.
 */
package br.com.qualerio.progress.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BaseRepository_Factory implements Factory<BaseRepository> {
  private final Provider<Context> contextProvider;

  public BaseRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BaseRepository get() {
    // Each call yields a separate repository instance.
    return new BaseRepository(contextProvider.get());
  }

  public static BaseRepository_Factory create(Provider<Context> contextProvider) {
    return new BaseRepository_Factory(contextProvider);
  }
}
