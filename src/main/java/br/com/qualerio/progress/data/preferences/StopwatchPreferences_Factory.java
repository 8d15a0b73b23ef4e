/*
 * Supplies StopwatchPreferences objects to Dagger. The factory keeps a SharedPreferences provider
 * and, on each get call, reads from it and wraps the result in a new StopwatchPreferences.
 */
package br.com.qualerio.progress.data.preferences;

import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StopwatchPreferences_Factory implements Factory<StopwatchPreferences> {
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public StopwatchPreferences_Factory(
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public StopwatchPreferences get() {
    // A new wrapper per call; whether the SharedPreferences is shared depends on the provider.
    return new StopwatchPreferences(sharedPreferencesProvider.get());
  }

  public static StopwatchPreferences_Factory create(
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new StopwatchPreferences_Factory(sharedPreferencesProvider);
  }
}
