/*
 * Exercises the settings tab of MainActivity row by row. Each row is found by its visible label,
 * and the test climbs from there to the enclosing view with id row before clicking. Labels come
 * from string resources, except for the debug and Portuguese rows, which use literal text. The
 * tests cover where each row leads, Google Fit connect and disconnect, how the premium flag
 * changes the rows, corporate code redemption, language switching, logout and debug-only rows.
 * Some of them change process-wide state: default SharedPreferences, the application's debug flag
 * and FirebaseRemoteConfig values. Of these, only the remote config value is undone, in a finally
 * block.
 */
package br.com.qualerio.progress.main

import android.content.pm.ApplicationInfo
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.StopwatchContext
import br.com.qualerio.progress.data.model.StopwatchContextType
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.activity.main.MainActivity
import br.com.qualerio.progress.presentation.activity.trainingPlan.TrainingPlanFragment
import br.com.qualerio.progress.presentation.activity.webview.WebViewActivity
import br.com.qualerio.progress.presentation.fragments.SettingsFragment
import br.com.qualerio.progress.util.helpers.StopwatchContextHelper
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.list.getRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.preferences.SettingsPreferences
import org.robolectric.shadows.ShadowDialog

/** The settings tab (SettingsFragment): each row, the corporate code, the language, logout and the debug rows. */
class SettingsTabTest : AppTest() {

    /**
     * A getter, so each use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun openSettings(): MainActivity {
        // the app reaches settings with the profile of an earlier answer kept
        val main = openTab("trainings")
        // Waits until the trainings tab's load has stored a profile in AuthPreferences before
        // switching to the more tab.
        waitFor("the profile") { AuthPreferences.profile != null }
        main.tapTab(R.id.more_bn)
        return main
    }

    private fun MainActivity.rowOf(label: String): View {
        // Searches the activity window depth first for a TextView whose text equals the label
        // exactly, so the first match in tree order wins. A label that matches nothing fails with
        // an AssertionError.
        var v: View = window.decorView.withText(label) ?: throw AssertionError("no row $label")
        while (v.id != R.id.row) v = v.parent as View
        return v
    }

    private fun MainActivity.tapRow(label: String) {
        rowOf(label).performClick()
        // Idling after the click lets activity starts and dialogs posted by the row settle before
        // the next check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun rowsOpenWhatTheySay() {
        // The user is kept so the rewards row can be checked to pass its id as profileId.
        val me = login()
        val main = openSettings()
        assertTrue(main.tab is SettingsFragment)
        main.tapRow(app.getString(R.string.notifications))
        assertEquals("AlarmsSettingsActivity", started(main).target())
        main.tapRow(app.getString(R.string.terms_of_use))
        // Terms and FAQ both open WebViewActivity; only a substring of the URL extra tells them
        // apart.
        started(main).let { assertEquals("WebViewActivity", it.target()); assertTrue(it.getStringExtra(WebViewActivity.URL_PARAM)!!.contains("termos")) }
        main.tapRow(app.getString(R.string.frequently_asked_questions))
        assertTrue(started(main).getStringExtra(WebViewActivity.URL_PARAM)!!.contains("faq"))
        main.tapRow(app.getString(R.string.edit_profile))
        assertEquals("EditProfileActivity", started(main).target())
        main.tapRow(app.getString(R.string.my_rewards))
        started(main).let { assertEquals("BadgesActivity", it.target()); assertEquals(me.id, it.getStringExtra("profileId")) }
        main.tapRow(app.getString(R.string.activities_history))
        // The history row opens WktChatActivity, not a separate history screen.
        assertEquals("WktChatActivity", started(main).target())
        main.tapRow(app.getString(R.string.invite_supporters))
        assertEquals("InviteSupporterActivity", started(main).target())
        main.tapRow(app.getString(R.string.invite_friends))
        // Inviting friends goes through the system chooser, so only the intent action is checked.
        assertEquals(android.content.Intent.ACTION_CHOOSER, started(main).action)
    }

    @Test
    fun googleFitRowConnectsAndDisconnects() {
        login()
        val main = openSettings()
        // The row's value view is looked up once and read again after each tap, so these checks
        // rely on the row not being rebuilt between taps.
        val value = main.rowOf(app.getString(R.string.btn__google_fit)).findViewById<TextView>(R.id.value)
        assertEquals(app.getString(R.string.connect), value.text.toString())
        main.tapRow(app.getString(R.string.btn__google_fit))
        // without Google Play services, their own dialog offers to get them, and nothing connects
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(app.getString(R.string.connect), value.text.toString())

        // Once the services are available, the next tap connects and the value switches to the
        // disconnect label.
        installGoogleFit()
        main.tapRow(app.getString(R.string.btn__google_fit))
        assertEquals(app.getString(R.string.disconnect), value.text.toString())
        main.tapRow(app.getString(R.string.btn__google_fit))
        // Disconnecting asks for confirmation; after the positive press and an idle, the value
        // reads connect again.
        dialog().press(WhichButton.POSITIVE)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.connect), value.text.toString())
    }

    @Test
    fun subscriptionRowsFollowThePremiumState() {
        login()
        val free = openSettings()
        assertTrue(texts(free).contains(app.getString(R.string.workout_corporate)))
        assertFalse(texts(free).contains(app.getString(R.string.cancel_subscription)))

        // This test treats the boolean in default preferences as the premium flag. Settings is
        // opened afresh so its rows are built from the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cortesy", true).commit()
        val premium = openSettings()
        assertFalse(texts(premium).contains(app.getString(R.string.workout_corporate)))
        premium.tapRow(app.getString(R.string.cancel_subscription))
        // For a premium user the corporate row is gone, and cancelling opens a web view whose URL
        // ends with my_subscription.
        assertTrue(started(premium).getStringExtra(WebViewActivity.URL_PARAM)!!.endsWith("my_subscription"))
    }

    @Test
    fun corporateCodeIsRedeemedOrRefused() {
        val me = login()
        val main = openSettings()
        main.tapRow(app.getString(R.string.workout_corporate))
        // The code is typed as bare digits, but the assertion below expects the body sent to
        // /corporate/redeem to group them with dots and a dash. The grouping therefore happens
        // before the request is sent.
        dialog().getInputField().setText("11144477735")
        dialog().press(WhichButton.POSITIVE)
        // dialog() throws while the latest dialog is missing or is not a MaterialDialog.
        // runCatching turns that into false, so polling goes on until the answer dialog shows.
        waitFor("the answer") { runCatching { dialogTexts().contains("Code registered for Acme.") }.getOrDefault(false) }
        // The backend records the redeemed company on the user object itself, so the test reads it
        // there.
        assertEquals("Acme", me.corporate)
        assertTrue(backend.requests.any { it.path == "/corporate/redeem" && it.body.contains("111.444.777-35") })

        main.tapRow(app.getString(R.string.workout_corporate))
        // A code the backend refuses brings up the error dialog; confirming it lands on the
        // training plan tab.
        dialog().getInputField().setText("12345678900")
        dialog().press(WhichButton.POSITIVE)
        waitFor("the error") { runCatching { dialogTexts().contains(app.getString(R.string.workout_corporate_error)) }.getOrDefault(false) }
        dialog().press(WhichButton.POSITIVE)
        waitFor("the plan") { main.tab is TrainingPlanFragment }
    }

    @Test
    fun languageSwitchShowsTheAppInTheChosenLanguage() {
        login()
        // This is set before settings opens and removed in finally whether or not the test passes.
        FirebaseRemoteConfig.values["consultant_chat"] = true
        try {
            val main = openSettings()
            // The menus row is absent in English. After the switch to Portuguese it shows as
            // Cardápios, and after switching back it is gone again.
            assertFalse(texts(main).contains(app.getString(R.string.menus)))
            main.tapRow("Language")
            // Position 0 of the language list gives Portuguese, as the locale check below shows;
            // position 1 switches back to English later.
            dialog().getRecyclerView().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            dialog().press(WhichButton.POSITIVE)
            // The language change recreates the activity. settle lets that happen, and the current
            // activity is then fetched again instead of reusing main.
            settle(1)
            val pt = WorkoutApplication.getActivity() as MainActivity
            assertEquals("pt", pt.resources.configuration.locales[0].language)
            // the rows, the Portuguese-only ones among them, and the bottom navigation read Portuguese
            assertTrue(texts(pt).containsAll(listOf("Idioma", "Notificações", "Cardápios", "Sair da conta", "Plano de treino", "Mais")))
            pt.tapRow("Atendimento ao cliente")
            assertEquals("ClientSupportActivity", started(pt).target())
            pt.tapRow("Notificações")
            // next(pt) launches the activity the row started, and its texts must include the
            // Portuguese alarms title.
            assertTrue(texts(next(pt)).contains("Configurar alarmes"))

            pt.tapRow("Idioma")
            dialog().getRecyclerView().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            dialog().press(WhichButton.POSITIVE)
            settle(1)
            val en = WorkoutApplication.getActivity() as MainActivity
            assertTrue(texts(en).containsAll(listOf("Language", "Notifications", "Log out", "Training plan", "More")))
            assertFalse(texts(en).contains("Cardápios"))
        } finally {
            FirebaseRemoteConfig.values.remove("consultant_chat")
        }
    }

    @Test
    fun logoutClearsTheUserAndRestartsAtTheLoginChat() {
        login()
        val main = openSettings()
        // a workout left in the local database is this user's: the logout wipes it
        StopwatchContextHelper.saveContext(StopwatchContext(type = StopwatchContextType.BACKUP, exerciseId = "ex-run"))
        // The logout row asks for confirmation. After the positive press the app restarts, which
        // the wait detects as any queued activity start.
        main.tapRow(app.getString(R.string.logout___))
        dialog().press(WhichButton.POSITIVE)
        waitFor("the restart") { shadowOf(app).peekNextStartedActivity() != null }
        // By the time the restart is queued, the saved stopwatch context, the auth token and the
        // profile have all been cleared.
        assertNull(StopwatchContextHelper.getSavedContext())
        assertNull(AuthPreferences.authToken)
        assertNull(AuthPreferences.profile)
        // the logout cleared the alternate server address too: point the restarted app at the stand-in again
        SettingsPreferences.setServerAddress(backend.url)
        // The activity that logout started must be the splash screen. The splash must then go on
        // to the login chat, and the test allows it up to twenty seconds.
        val splash = next(main)
        assertEquals("SplashActivity", splash.javaClass.simpleName)
        waitFor("the login chat", seconds = 20) { shadowOf(app).peekNextStartedActivity()?.target() == "LoginChatActivity" }
    }

    @Test
    fun debugRowsShowOnlyInADebuggableBuild() {
        login()
        assertFalse(texts(openSettings()).contains("Debug"))
        // The debug flag is ORed into the live ApplicationInfo, and settings is reopened so the
        // rows are built again with it.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val main = openSettings()
        assertTrue(texts(main).contains("Debug"))
        // This debug row opens MapResumeActivity.
        main.tapRow("Audio training map")
        assertEquals("MapResumeActivity", started(main).target())
    }
}
