/*
 * Sets the StopwatchPreferences field of a StopwatchService through Dagger. The injector keeps a
 * Provider and, on each injectMembers call, takes one value from it and assigns it with
 * injectStopwatchPreferences. That static method can also set the field directly, without an
 * injector. Whether repeated calls share one instance depends on the provider's scope.
 */
package br.com.qualerio.progress.util.service;

import br.com.qualerio.progress.data.preferences.StopwatchPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StopwatchService_MembersInjector implements MembersInjector<StopwatchService> {
  private final Provider<StopwatchPreferences> stopwatchPreferencesProvider;

  public StopwatchService_MembersInjector(
      Provider<StopwatchPreferences> stopwatchPreferencesProvider) {
    this.stopwatchPreferencesProvider = stopwatchPreferencesProvider;
  }

  public static MembersInjector<StopwatchService> create(
      Provider<StopwatchPreferences> stopwatchPreferencesProvider) {
    return new StopwatchService_MembersInjector(stopwatchPreferencesProvider);
  }

  @Override
  public void injectMembers(StopwatchService instance) {
    injectStopwatchPreferences(instance, stopwatchPreferencesProvider.get());
  }

  public static void injectStopwatchPreferences(
      StopwatchService instance, StopwatchPreferences stopwatchPreferences) {
    instance.stopwatchPreferences = stopwatchPreferences;
  }
}
