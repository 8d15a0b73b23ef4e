/*
 * Loads the user's profile and badges from the API and pushes them into BadgesFragment and
 * ProfileRewardsAdapter. getProfile allows only one request at a time, guarded by isRefreshing. On
 * a successful response, handleData fills the adapter first, then tells the fragment to stop
 * refreshing and show the profile. Errors clear the guard and are passed to the fragment.
 */
package br.com.qualerio.progress.presentation.presenters

import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.Badge
import br.com.qualerio.progress.data.model.Profile
import br.com.qualerio.progress.data.model.requestscancelSubscription.ProfileRequest
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BasePresenter
import br.com.qualerio.progress.presentation.fragments.BadgesFragment
import br.com.qualerio.progress.presentation.view.adapter.ProfileRewardsAdapter
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

class ProfilePresenter(val fragment: BadgesFragment,
                       val adapter: ProfileRewardsAdapter,
                       subscriberOn: ThreadExecutor,
                       observerOn: PostThreadExecutor) : BasePresenter(subscriberOn, observerOn) {

    /**
     * True while a getProfile request is in flight; calls made in the meantime return without
     * doing anything.
     */
    private var isRefreshing = false

    fun getProfile() {
        if (!isRefreshing) {

            isRefreshing = true

            execute(APIClient.reactiveService?.getProfile()!!).subscribe(object : Consumer<ProfileRequest> {
                override fun accept(data: ProfileRequest) {
                    // When success is false nothing is shown, but the guard is still cleared below
                    // so a later call can try again.
                    if (data.success) {
                        handleData(data.profile, data.badges)
                    }
                    isRefreshing = false
                }
            }, object : Consumer<Throwable> {
                override fun accept(throwable: Throwable) {
                    // Cleared before setIsRefreshing reads it, so the fragment receives false.
                    isRefreshing = false
                    fragment.setIsRefreshing(isRefreshing)
                    fragment.handleRequestError(throwable)
                }
            }).addTo(compositeDisposable)

        }
    }

    private fun handleData(profile: Profile, badges: List<Badge>) {
        adapter.setBadgesList(badges)
        fragment.setIsRefreshing(false)
        fragment.showProfile(profile, false)
    }

}
