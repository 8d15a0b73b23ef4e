/*
 * Gives a LikesActivity its FeedPresenter. The presenter is pulled from a stored Dagger Provider
 * each time injectMembers is called on an activity.
 */
package br.com.qualerio.progress.presentation.activity.social;

import br.com.qualerio.progress.presentation.presenters.FeedPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LikesActivity_MembersInjector implements MembersInjector<LikesActivity>
{
    private final Provider<FeedPresenter> presenterProvider;

    public LikesActivity_MembersInjector(Provider<FeedPresenter> presenterProvider)
    {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<LikesActivity> create(Provider<FeedPresenter> presenterProvider)
    {
        return new LikesActivity_MembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(LikesActivity instance)
    {
        // The provider is asked at this point, so a failure in get surfaces here and leaves the
        // field unset.
        injectPresenter(instance, presenterProvider.get());
    }

    /**
     * Can be called alone to put a chosen presenter in place.
     */
    public static void injectPresenter(
            LikesActivity instance,
            FeedPresenter presenter)
    {
        instance.presenter = presenter;
    }
}
