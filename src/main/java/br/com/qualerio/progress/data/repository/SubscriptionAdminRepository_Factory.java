/*
 * Supplies SubscriptionAdminRepository objects to Dagger: each get call takes a Context from the
 * held provider and passes it to a new repository.
 */
package br.com.qualerio.progress.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SubscriptionAdminRepository_Factory implements Factory<SubscriptionAdminRepository> {
  private final Provider<Context> contextProvider;

  public SubscriptionAdminRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SubscriptionAdminRepository get() {
    // Builds a new repository on every call rather than keeping one.
    return new SubscriptionAdminRepository(contextProvider.get());
  }

  public static SubscriptionAdminRepository_Factory create(Provider<Context> contextProvider) {
    return new SubscriptionAdminRepository_Factory(contextProvider);
  }
}
