/*
 * Wraps the Intercom client around a login flag kept in SettingsPreferences: login and logout call
 * Intercom only when the flag calls for it, then flip the flag. openTrainerMode and
 * openConsultantMode gate the support chat. A logged-in premium user has their name and a
 * utm_content attribute pushed to Intercom before the message composer opens. A non-premium user
 * is routed to the subscription screen with the entry point attached, and without an Intercom
 * login an error dialog is shown.
 */
package br.com.qualerio.progress.util.helpers

import android.app.Activity
import android.os.Bundle

import br.com.qualerio.progress.R
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.data.preferences.SettingsPreferences
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration

object IntercomHelper {

    fun login(userId: String){
        // The stored flag, not the Intercom client, decides here; repeated calls do nothing until
        // logout clears the flag.
        if (!isLogged()) {
            Intercom.client().registerIdentifiedUser(
                Registration.create().withUserId(userId).withUserAttributes(
                    UserAttributes.Builder()
                        .withCustomAttribute("utm_medium", "android")
                        .withCustomAttribute("utm_source", "numi").build()
                )
            )

            SettingsPreferences.setIntercomLogged(true)
        }
    }

    fun logout() {
        if(isLogged()) {
            Intercom.client().logout()
            SettingsPreferences.setIntercomLogged(false)
        }
    }

    fun isLogged() = SettingsPreferences.isIntercomLogged()

    fun setEmail(email: String) {
        Intercom.client().updateUser(UserAttributes.Builder().withEmail(email).build())
    }

    fun setName(name: String) {
        Intercom.client().updateUser(UserAttributes.Builder().withName(name).build())
    }

    private fun setTrainerMode() {
        Intercom.client().updateUser(
            UserAttributes.Builder()
                .withCustomAttribute("utm_content", "fitness").build()
        )
    }

    private fun setConsultantMode() {
        Intercom.client().updateUser(
            UserAttributes.Builder()
                .withCustomAttribute("utm_content", "consultor").build()
        )
    }

    fun openTrainerMode(activity: Activity?) {
        if (isLogged()) {
            if (AuthPreferences.getIsPremium()) {
                // A missing profile sends an empty name to Intercom.
                val name = AuthPreferences.getProfile()?.name ?: ""
                setName(name)
                // Name and mode are pushed before displayMessageComposer is called; the consultant
                // path does the same with a different utm_content value.
                setTrainerMode()

                Intercom.client().displayMessageComposer()
                Analytics.customEvent("ClientSupportFitness")

            } else {
                val bundle = Bundle()
                // The extra records which support path led to the subscription route;
                // openConsultantMode passes its own value.
                bundle.putString(Router.SUBS_FROM_EVENT, "intercomTrainer")
                Router.route(activity, "subscription", bundle)
            }
        } else {
            // The dialog is shown only when SafeMaterialDialog yields one for this activity, and
            // its positive button has no action of its own.
            SafeMaterialDialog(activity)?.let {
                it
                    .title(R.string.error)
                    .message(R.string.an_unexpected_error_occurred_check_the_internet_and_try_again)
                    .positiveButton {  }
                    .show()
            }
        }
    }

    fun openConsultantMode(activity: Activity?) {
        if (isLogged()) {
            if (AuthPreferences.getIsPremium()) {
                val name = AuthPreferences.getProfile()?.name ?: ""
                setName(name)
                setConsultantMode()

                Analytics.customEvent("ClientSupportConsultant")
                Intercom.client().displayMessageComposer()
            } else {
                val bundle = Bundle()
                bundle.putString(Router.SUBS_FROM_EVENT, "intercomConsultant")
                Router.route(activity, "subscription", bundle)
            }
        } else {
            SafeMaterialDialog(activity)?.let {
                it
                    .title(R.string.error)
                    .message(R.string.an_unexpected_error_occurred_check_the_internet_and_try_again)
                    .positiveButton { }
                    .show()
            }
        }
    }
}
