/*
 * Stores notification settings, the music flag, an A/B flag, the Google Fit update time, an
 * Intercom login flag, an alternative server address and a show-case flag in "appInfo". Some
 * values are mirrored in private fields, while others are read from storage on each call. The
 * notification getters use their field when it is non-empty and otherwise read storage. clear()
 * resets the fields and removes most keys with one asynchronous apply.
 */
package br.com.qualerio.progress.data.preferences

import android.content.Context

import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.model.requests.SettingsRequest

import timber.log.Timber

class SettingsPreferences {

    companion object {

        private const val tracker_settings_key = "settings"
        private const val exercise_settings_key = "exercise"
        private const val sedentary_settings_key = "sedentary"
        private const val music_key: String = "mute"
        private const val ab_open_progress_key = "abOpenProgressKey"
        private const val gfit_update_key = "googleFitUpdateDate"
        private const val intercom_logged_key = "intercomLoggedKey"
        private const val alt_server_address_key = "altAddressKey"
        private const val  show_case_key = "showCaseKey"

        private var tracker: String = ""
        private var sedentary: String = ""
        private var exercise: String = ""
        private var hasMusic: Boolean = true
        private var abOpenProgress: Boolean? = null
        /**
         * Set when the class loads; gFitDate returns it while no stored date exists.
         */
        private var gfitLastUpdate: Long = System.currentTimeMillis()

        /**
         * Only non-empty values are written, so a null or empty value keeps the previously stored
         * setting.
         */
        fun updateNotificationSettings(settings: SettingsRequest) {
            val context = WorkoutApplication.getContext()
            val prefs = context.getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val editor = prefs.edit()

            settings.tracker?.also { if (it.isNotEmpty()) editor.putString(tracker_settings_key, settings.tracker) }
            settings.alertExercise?.also { if (it.isNotEmpty()) editor.putString(exercise_settings_key, settings.alertExercise) }
            settings.alertSedentary?.also { if (it.isNotEmpty()) editor.putString(sedentary_settings_key, settings.alertSedentary) }

            editor.commit()
        }

        /**
         * Only the exact string "yes" gives true; an absent key or any other text gives false.
         */
        val trackerSetting: Boolean get() {

            if (tracker.isNotEmpty()) {
                return (tracker == "yes")
            }

            val prefs =
                WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val trackerSetting = if (prefs.contains(tracker_settings_key)) prefs.getString(
                tracker_settings_key,
                ""
            ) ?: "" else ""

            return trackerSetting == "yes"
        }

        /**
         * Returns the raw stored text, or an empty string when the key is absent.
         */
        val exerciseSetting: String get() {

            if (exercise.isNotEmpty()) {
                return exercise
            }

            val prefs =
                WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            return if (prefs.contains(exercise_settings_key)) prefs.getString(
                exercise_settings_key,
                ""
            ) ?: "" else ""
        }


        val sedentarySetting: Boolean get() {
            if (sedentary.isNotEmpty()) {
                return (sedentary == "yes")
            }

            val prefs =
                WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val sedentarySetting = if (prefs.contains(sedentary_settings_key)) prefs.getString(
                sedentary_settings_key,
                ""
            ) ?: "" else ""

            return sedentarySetting == "yes"
        }

        //app indica que usuário já foi logado no intercom
        fun isIntercomLogged(): Boolean {

            return WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
                .getBoolean(intercom_logged_key, false)

        }

        fun setIntercomLogged(login: Boolean) {

            WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE).edit()
                .putBoolean(intercom_logged_key, login).apply()
        }


        /**
         * Each read overwrites hasMusic from storage when the key exists, so storage wins over
         * memory; true is the default until something is stored.
         */
        var hasMusicSetting: Boolean get() {

            val prefs =
                WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            if (prefs.contains(music_key))
                hasMusic = prefs.getBoolean(music_key, false)

            return hasMusic
        }
        set(music) {

            hasMusic = music
            val prefs =
                WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putBoolean(music_key, hasMusic)
            editor.commit()
        }

        /**
         * Returns null until a value is set or found in storage.
         */
        fun getABOpenProgress(): Boolean? {
            val prefs =
                WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            if (prefs.contains(ab_open_progress_key))
                abOpenProgress = prefs.getBoolean(ab_open_progress_key, false)

            return abOpenProgress
        }

        fun setABOpenProgress(lock: Boolean?) {

            abOpenProgress = lock
            val prefs =
                WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // Storage holds a plain Boolean, so null is saved as false; after
            // setABOpenProgress(null) the getter reads false back, not null.
            editor.putBoolean(ab_open_progress_key, abOpenProgress == true)
            editor.commit()
        }

        fun updateGFitDate(timeInMillis: Long) {
            gfitLastUpdate = timeInMillis
            val prefs =
                WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putLong(gfit_update_key, gfitLastUpdate)
            editor.commit()
        }

        /**
         * With no stored date, this returns the in-memory value, which starts as the class-load
         * time.
         */
        val gFitDate: Long get() {
            val prefs =
                WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            if (prefs.contains(gfit_update_key))
                gfitLastUpdate =
                    prefs.getLong(gfit_update_key, System.currentTimeMillis())

            return gfitLastUpdate
        }

        /**
         * The exact string "clear" removes the address; any other string, including an empty one,
         * is stored as given.
         */
        fun setServerAddress(url: String) {
            val prefs =
                WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            if (url == "clear") {
                Timber.tag("NM_debug_address").d("remove")

                editor.remove(alt_server_address_key)
            } else {
                Timber.tag("NM_debug_address").d("putString")
                editor.putString(alt_server_address_key, url)
            }
            editor.apply()
        }

        /**
         * Returns an empty string when no alternative address is stored.
         */
        fun getServerAltAddress() : String {

            return WorkoutApplication.getContext()
                .getSharedPreferences("appInfo", Context.MODE_PRIVATE)
                .getString(alt_server_address_key, "") ?: ""
        }

        fun alreadyShowedCase(): Boolean {

            return WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
                .getBoolean(show_case_key, false)
        }

        fun setShowedCase() {

            val prefs =
                WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putBoolean(show_case_key, true)
            editor.apply()
        }

        /**
         * The alternative server address is kept, and gfitLastUpdate is not reset, so gFitDate
         * then returns the last value held in this process.
         */
        fun clear() {
            val prefs =
                WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
            val editor = prefs.edit()

            tracker = ""
            sedentary = ""
            exercise = ""
            hasMusic = true
            abOpenProgress = null

            editor.remove(tracker_settings_key)
            editor.remove(exercise_settings_key)
            editor.remove(sedentary_settings_key)
            editor.remove(music_key)
            editor.remove(gfit_update_key)
            editor.remove(ab_open_progress_key)
            editor.remove(intercom_logged_key)
            editor.remove(show_case_key)

            // Written with apply, so storage may change after this method returns, unlike the
            // commit used in updateNotificationSettings.
            editor.apply()

        }
    }
}
