/*
 * Ends a user session. logout asks GoogleFitManager to sign out and, only when that task succeeds,
 * wipes the app's preference files and preference wrappers, push tags, the Intercom session, the
 * stored language and the Realm database. It then evicts the cached profile image and restarts the
 * process. imageFile and removeAllImages both use the Profiles folder under the app's private
 * files directory, where that profile image is kept.
 */
package br.com.qualerio.progress.util.helpers

import android.content.Context
import android.preference.PreferenceManager

import androidx.appcompat.app.AppCompatActivity

import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.data.preferences.FeaturesPreferences
import br.com.qualerio.progress.data.preferences.FreeUserPreferences
import br.com.qualerio.progress.data.preferences.SettingsPreferences
import br.com.qualerio.progress.util.GoogleFitManager
import br.com.qualerio.progress.util.SharedPreferencesManager

import com.google.android.gms.tasks.OnCompleteListener
import com.jakewharton.processphoenix.ProcessPhoenix
import com.onesignal.OneSignal
import com.squareup.picasso.Picasso

import io.realm.Realm

import java.io.File
import java.util.Objects

import timber.log.Timber

object LogoutHelper {

    private const val IMAGE_FILE_FOLDER = "Profiles"
    private const val IMAGE_FILE_NAME = "profile.jpg"

    /**
     * Resolves filesDir/Profiles/profile.jpg and creates the folder on demand. It returns null
     * only when the folder neither exists nor can be made, and the returned File need not exist
     * yet.
     */
    internal val imageFile: File?
        get() {
            val context = WorkoutApplication.getContext()
            val filePath =
                context.filesDir.toString() + File.separator + IMAGE_FILE_FOLDER
            val dir = File(filePath)
            var file: File? = null
            if (dir.exists() || dir.mkdirs()) {
                val fileName = dir.path + File.separator + IMAGE_FILE_NAME
                file = File(fileName)
            }
            return file
        }

    fun removeAllImages() {
        val context = WorkoutApplication.getContext()
        val filePath =
            context.filesDir.toString() + File.separator + IMAGE_FILE_FOLDER
        val dir = File(filePath)
        // Only the folder's direct entries are deleted; the folder itself stays.
        if (dir.exists()) {
            if (dir.exists() && dir.isDirectory) {
                val children = dir.list()
                for (i in children) {
                    File(dir, i).delete()
                }
            }
        }
    }

    fun logout(activity: AppCompatActivity, onFailure: () -> Unit) {
        GoogleFitManager.logout(activity, OnCompleteListener {
            if (it.isSuccessful) {
                // Each named preferences file is emptied with apply(), which queues the write
                // instead of blocking this callback.
                PreferenceManager.getDefaultSharedPreferences(WorkoutApplication.getContext())
                    .edit().clear().apply()
                WorkoutApplication.getContext().getSharedPreferences(
                    "appInfo",
                    Context.MODE_PRIVATE
                ).edit().clear().apply()
                WorkoutApplication.getContext()
                    .getSharedPreferences("notifications", Context.MODE_PRIVATE)
                    .edit().clear().apply()
                WorkoutApplication.getContext()
                    .getSharedPreferences("CheckPrefsFile", Context.MODE_PRIVATE)
                    .edit().clear().apply()
                WorkoutApplication.getContext()
                    .getSharedPreferences("TNSubscriptions", Context.MODE_PRIVATE)
                    .edit().clear().apply()
                WorkoutApplication.getContext()
                    .getSharedPreferences("CheckPrefsFile", Context.MODE_PRIVATE)
                    .edit().clear().apply()
                WorkoutApplication.getContext()
                    .getSharedPreferences("ParseTN", Context.MODE_PRIVATE)
                    .edit().clear().apply()
                WorkoutApplication.getContext()
                    .getSharedPreferences("AnswerTN", Context.MODE_PRIVATE)
                    .edit().clear().apply()
                WorkoutApplication.getContext()
                    .getSharedPreferences("JSONTN", Context.MODE_PRIVATE)
                    .edit().clear().apply()
                // Push state is dropped next: all OneSignal tags are removed and the subscription
                // is switched off.
                OneSignalTagsHelper.removeAllTags()
                OneSignal.setSubscription(false)
                AuthPreferences.clear()
                SettingsPreferences.clear()
                FreeUserPreferences.clear()
                IntercomHelper.logout()
                FeaturesPreferences.clear()
                SharedPreferencesManager.getPreferences(activity).clearProfilePref()
                LocaleChangeHelper.reset(activity)
                try {
                    // deleteAll empties the default realm. An IllegalStateException from Realm is
                    // logged, and the rest of the logout still runs.
                    Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
                } catch (e: IllegalStateException) {
                    Timber.tag("Numee-Logout-Error").e(e)
                }
                val picasso = Picasso.with(activity)
                // invalidate drops Picasso's cached copy of the profile image file.
                picasso.invalidate(Objects.requireNonNull(imageFile))
                Timber.tag("Numee-Logout").d("Reiniciando...")
                // Restarts the app process, so in-memory state left from the old session is
                // discarded.
                ProcessPhoenix.triggerRebirth(activity)
            } else {
                // Nothing local has been cleared on this path, so the session data stays intact.
                onFailure()
            }
        })
    }
}
