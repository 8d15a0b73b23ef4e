/*
 * Supplies the token for the subscription admin service. A token cached in AuthPreferences is
 * preferred, and the API is asked only when none is cached.
 */
package br.com.qualerio.progress.data.repository

import android.content.Context

import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.requests.SubscriptionAdminRequest
import br.com.qualerio.progress.data.model.responses.SubscriptionAdminResponse
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.di.qualifier.ApplicationContext

import io.reactivex.Single

import javax.inject.Inject

import timber.log.Timber

class SubscriptionAdminRepository @Inject constructor(@ApplicationContext context: Context): BaseRepository(context){

    fun getSubsAdminToken(email: String) : Single<SubscriptionAdminResponse>? {
        val subscriptionToken = AuthPreferences.subscriptionToken
        // With a cached token, the email is ignored and no request is made. The cached value is
        // wrapped in a response so callers see one type either way.
        return if (subscriptionToken != null) {
            Timber.d("Get token from cache")
            Single.just(SubscriptionAdminResponse(subscriptionToken))
        } else {
            Timber.d("Get token from API")
            // Nothing here stores the fetched token in AuthPreferences. This service may also be
            // unavailable, in which case the method returns null.
            APIClient.getDSService()?.postEmailToSubsAdmin(SubscriptionAdminRequest(email))
        }
    }
}
