/*
 * Keeps the signed-in user's auth token, email, id, in-app receipt and profile in the "appInfo"
 * shared preferences, and mirrors each one in a companion field so that reads after the first come
 * from memory. Setters assign the field first and then commit synchronously. Getters return the
 * field when it is non-null; otherwise they load the value from storage, and most of them store it
 * back into the field. updateProfile also routes the email through updateUserEmail and sets
 * Firebase Analytics user properties. clear() drops the session keys and fields, but leaves the
 * receipt key and receiptInApp untouched.
 */
package br.com.qualerio.progress.data.preferences

import android.content.Context
import android.preference.PreferenceManager

import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.model.Profile
import br.com.qualerio.progress.util.helpers.IntercomHelper

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson

class AuthPreferences {

    companion object {

        private const val token_key: String = "auth"
        private const val subscription_token_key: String = "subsTokenKey"
        private const val profile_key: String = "profile"
        private const val id_key: String = "id"
        private const val email_key: String = "email"
        private const val receiptInApp_key: String = "receipt"
        private const val tracker_installed_key: String = "trackerInstalledKey"

        /**
         * Null in these fields means "not loaded yet", so a value that is absent in storage is
         * looked up again on every access.
         */
        var token: String? = null
        var email: String? = null
        var id: String? = null
        var receiptInApp: String? = null

        var loggedProfile: Profile? = null


        /**
         * Goes through authToken, so a token saved by an earlier process counts as logged in even
         * before setAuthToken runs in this one.
         */
        fun isLogged(): Boolean {
            return authToken != null
        }


        /**
         * Passing null writes null, which SharedPreferences treats as removing the key, so
         * isLogged becomes false afterwards.
         */
        fun setAuthToken(auth: String?) {
            token = auth
            val prefs = WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val editor = prefs.edit()

            editor.putString(token_key, token)
            editor.commit()
        }

        val authToken: String? get() {

            if (token != null) {
                return token
            }

            val prefs = WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            // Returns null when the key is absent; the contains check avoids relying on a default.
            token = if (prefs.contains(token_key)) prefs.getString(token_key, null) else null

            return token
        }


        fun updateUserEmail(mail: String?) {
            email = mail
            // Only a non-null email is sent to Intercom, but a null email is still written, which
            // clears the stored one.
            if (mail != null) {
                IntercomHelper.setEmail(mail)
            }

            val prefs = WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString(email_key, email)
            editor.commit()
        }

        val userEmail: String? get() {

            if (email != null) {
                return email
            }

            val prefs = WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            email = if (prefs.contains(email_key)) prefs.getString(email_key, null) else null

            return email
        }

        fun setUserId(userId: String?) {
            id = userId
            if (userId != null) {
                IntercomHelper.login(userId)
            }

            val prefs = WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val editor = prefs.edit()

            editor.putString(id_key, id)
            editor.commit()
        }

        /**
         * Never null: with no id in memory or storage it returns an empty string, for example on a
         * fresh install.
         */
        val userId: String get() {

            if (id != null) {
                return id!!
            }

            val prefs = WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            id = if (prefs.contains(id_key)) prefs.getString(id_key, null) else null

            return id ?: ""
        }

        fun setReceipt(receipt: String?) {
            receiptInApp = receipt

            val prefs = WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val editor = prefs.edit()

            editor.putString(receiptInApp_key, receiptInApp)
            editor.commit()
        }

        fun getReceipt(): String? {

            if (receiptInApp != null) {
                return receiptInApp
            }

            val prefs = WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            receiptInApp = if (prefs.contains(receiptInApp_key)) prefs.getString(receiptInApp_key, null) else null

            return receiptInApp
        }

        /**
         * The subscription token and tracker flag are removed too; receipt, premium courtesy flag
         * and other preference objects are not touched here.
         */
        fun clear() {
            val prefs = WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.remove(token_key)
            editor.remove(subscription_token_key)
            editor.remove(profile_key)
            editor.remove(id_key)
            editor.remove(email_key)
            editor.remove(tracker_installed_key)

            editor.commit()

            token = null
            id = null
            // With profile_key removed and loggedProfile null, getProfile now returns null until
            // updateProfile runs again.
            loggedProfile = null
            email = null
        }

        /**
         * Call order matters: updateUserEmail commits the email first, the analytics properties
         * are set next, and the profile JSON is only written by the commit at the end.
         */
        fun updateProfile(profile: Profile) {
            loggedProfile = profile
            val gson = Gson()
            val data = gson.toJson(profile)

            val prefs = WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val editor = prefs.edit()

            editor.putString(profile_key, data)

            updateUserEmail(loggedProfile?.email)
            // Uses WorkoutApplication.activity as the Firebase context rather than the application
            // context used for preferences.
            FirebaseAnalytics.getInstance(WorkoutApplication.activity)
                .setUserProperty("subscriber", profile.subscriber.toString())
            FirebaseAnalytics.getInstance(WorkoutApplication.activity)
                .setUserProperty("week", profile.week.toString())
            editor.commit()

        }

        /**
         * A profile decoded from storage is not saved into loggedProfile, so each call parses the
         * JSON again until updateProfile sets the field.
         */
        fun getProfile(): Profile? {
            val gson = Gson()
            if (loggedProfile != null) {
                return loggedProfile
            }

            val prefs = WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            return if (prefs.contains(profile_key))
                gson.fromJson(
                    prefs.getString(profile_key, null),
                    Profile::class.java
                )
            else
                null

        }

        /**
         * getProfile() already exists as a function, so the getter is renamed to profile() on the
         * JVM to avoid a duplicate signature.
         */
        @get:JvmName("profile")
        val profile: Profile? get() = getProfile()

        /**
         * Reads "cortesy" from the default shared preferences, not "appInfo"; with no flag and no
         * profile the result is false.
         */
        fun getIsPremium(): Boolean {
            val context = WorkoutApplication.getContext()
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            return prefs.getBoolean("cortesy", false) || getProfile()?.subscriber ?: false
        }

        val isPremium: Boolean get() = getIsPremium()


        /**
         * Returns the text "true" or "false", which setTrackerInstalled wrote, and "false" when
         * nothing is stored.
         */
        val trackerInstalled: String get() {
            val prefs =
                WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            return prefs.getString(tracker_installed_key, false.toString()) ?: ""
        }

        /**
         * Saved with apply, so the write finishes in the background, unlike the commit calls
         * above.
         */
        fun setTrackerInstalled(installed: Boolean) {
            val prefs =
                WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString(tracker_installed_key, installed.toString())
            editor.apply()
        }

        /**
         * Has no memory copy and reads storage on every call; null when no token was saved.
         */
        val subscriptionToken: String? get() {
            val prefs =
                WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            return prefs.getString(subscription_token_key, null)
        }

        fun setSubscriptionToken(token: String) {
            val prefs =
                WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString(subscription_token_key, token)
            editor.apply()
        }

    }
}
