/*
 * Hands Dagger the SharedPreferences that ApplicationModule's provideSharedPreferences returns. A
 * null result throws a NullPointerException with the message below instead of being injected.
 */
package br.com.qualerio.progress.di.module;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideSharedPreferencesFactory implements Factory<SharedPreferences> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideSharedPreferencesFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public SharedPreferences get() {
    // Each get calls the module again, so whether callers share one instance depends on the module
    // or on a scoped provider around this factory.
    return Preconditions.checkNotNull(
        module.provideSharedPreferences(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ApplicationModule_ProvideSharedPreferencesFactory create(ApplicationModule module) {
    return new ApplicationModule_ProvideSharedPreferencesFactory(module);
  }

  /** Proxies {@link ApplicationModule#provideSharedPreferences()}. */
  public static SharedPreferences proxyProvideSharedPreferences(ApplicationModule instance) {
    // Runs the same null check as get, for callers that already hold a module.
    return Preconditions.checkNotNull(
        instance.provideSharedPreferences(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
