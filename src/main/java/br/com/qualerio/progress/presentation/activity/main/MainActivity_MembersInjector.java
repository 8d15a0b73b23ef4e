/*
 * Copies a StopwatchPreferences object from a Dagger Provider into the stopwatchPreferences field
 * of a MainActivity. The provider is kept at construction and asked for a value only when
 * injectMembers runs.
 */
package br.com.qualerio.progress.presentation.activity.main;

import br.com.qualerio.progress.data.preferences.StopwatchPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity>
{
    /**
     * Queried once per injectMembers call, so whether activities share one preferences object
     * depends on how the provider is bound.
     */
    private final Provider<StopwatchPreferences> stopwatchPreferencesProvider;

    public MainActivity_MembersInjector(Provider<StopwatchPreferences> stopwatchPreferencesProvider)
    {
        this.stopwatchPreferencesProvider = stopwatchPreferencesProvider;
    }

    public static MembersInjector<MainActivity> create(Provider<StopwatchPreferences> stopwatchPreferencesProvider)
    {
        return new MainActivity_MembersInjector(stopwatchPreferencesProvider);
    }

    @Override
    public void injectMembers(MainActivity instance)
    {
        injectStopwatchPreferences(instance, stopwatchPreferencesProvider.get());
    }

    /**
     * Writes the field directly, so the field cannot be private, and a caller can set it without
     * any provider.
     */
    public static void injectStopwatchPreferences(
            MainActivity instance,
            StopwatchPreferences stopwatchPreferences)
    {
        instance.stopwatchPreferences = stopwatchPreferences;
    }
}
