/*
 * Fills the presenter field of a FeedCommentActivity with a FeedPresenter from a Dagger Provider.
 * The value is fetched when injectMembers runs, not when the injector is built.
 */
package br.com.qualerio.progress.presentation.activity.social;

import br.com.qualerio.progress.presentation.presenters.FeedPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FeedCommentActivity_MembersInjector implements MembersInjector<FeedCommentActivity>
{
    private final Provider<FeedPresenter> presenterProvider;

    public FeedCommentActivity_MembersInjector(Provider<FeedPresenter> presenterProvider)
    {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<FeedCommentActivity> create(Provider<FeedPresenter> presenterProvider)
    {
        return new FeedCommentActivity_MembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(FeedCommentActivity instance)
    {
        // One get per injection. With an unscoped binding, each activity gets its own presenter.
        injectPresenter(instance, presenterProvider.get());
    }

    /**
     * Assigns the given presenter as is, with no check for null.
     */
    public static void injectPresenter(
            FeedCommentActivity instance,
            FeedPresenter presenter)
    {
        instance.presenter = presenter;
    }
}
