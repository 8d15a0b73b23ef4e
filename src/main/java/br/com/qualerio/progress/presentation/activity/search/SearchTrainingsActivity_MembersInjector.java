/*
 * Sets the presenter field of a SearchTrainingsActivity to a SearchTrainingPresenter taken from a
 * Dagger Provider. create and the constructor only store the provider. The presenter is fetched
 * when injectMembers runs, once per call.
 */
package br.com.qualerio.progress.presentation.activity.search;

import br.com.qualerio.progress.presentation.presenters.SearchTrainingPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SearchTrainingsActivity_MembersInjector implements MembersInjector<SearchTrainingsActivity>
{
    /**
     * Read lazily, with one get for each activity injected.
     */
    private final Provider<SearchTrainingPresenter> presenterProvider;

    public SearchTrainingsActivity_MembersInjector(Provider<SearchTrainingPresenter> presenterProvider)
    {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<SearchTrainingsActivity> create(Provider<SearchTrainingPresenter> presenterProvider)
    {
        return new SearchTrainingsActivity_MembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(SearchTrainingsActivity instance)
    {
        injectPresenter(instance, presenterProvider.get());
    }

    /**
     * A direct field write, usable to hand in a presenter without going through a provider.
     */
    public static void injectPresenter(
            SearchTrainingsActivity instance,
            SearchTrainingPresenter presenter)
    {
        instance.presenter = presenter;
    }
}
