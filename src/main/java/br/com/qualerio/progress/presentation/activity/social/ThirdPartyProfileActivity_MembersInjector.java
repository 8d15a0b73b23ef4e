/*
 * Supplies a ThirdPartyProfileActivity with the FeedPresenter it uses. The presenter is obtained
 * from a Dagger Provider during injectMembers and written straight into the activity's presenter
 * field.
 */
package br.com.qualerio.progress.presentation.activity.social;

import br.com.qualerio.progress.presentation.presenters.FeedPresenter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ThirdPartyProfileActivity_MembersInjector implements MembersInjector<ThirdPartyProfileActivity>
{
    /**
     * Holds the source of presenters, not a presenter, so building the injector creates no
     * presenter.
     */
    private final Provider<FeedPresenter> presenterProvider;

    public ThirdPartyProfileActivity_MembersInjector(Provider<FeedPresenter> presenterProvider)
    {
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<ThirdPartyProfileActivity> create(Provider<FeedPresenter> presenterProvider)
    {
        return new ThirdPartyProfileActivity_MembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(ThirdPartyProfileActivity instance)
    {
        // One get per call. Injecting the same activity twice replaces its presenter with a second
        // result.
        injectPresenter(instance, presenterProvider.get());
    }

    /**
     * Direct assignment; the activity's field must be visible from this package.
     */
    public static void injectPresenter(
            ThirdPartyProfileActivity instance,
            FeedPresenter presenter)
    {
        instance.presenter = presenter;
    }
}
