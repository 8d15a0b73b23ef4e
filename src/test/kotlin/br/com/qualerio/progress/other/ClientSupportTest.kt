/*
 * Opens the client support screen through the router and checks which taps open an Intercom
 * composer. Each test first records how many composers are already open, so its assertions count
 * only the composers its own taps cause. A premium user gets one composer for each button and each
 * support route. A free user is sent to a subscription screen instead. With no logged-in user, an
 * error dialog appears and no composer opens.
 */
package br.com.qualerio.progress.other

import android.app.Activity
import android.preference.PreferenceManager
import android.view.View
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.activity.client_support.ClientSupportActivity
import br.com.qualerio.progress.presentation.router.Router
import io.intercom.android.sdk.Intercom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ClientSupportTest : AppTest() {

    /**
     * This is a getter, so each read returns the composers opened up to that moment; the tests
     * compare its size or drop the entries that came before.
     */
    private val composers get() = Intercom.client().composersOpened

    private fun support(): ClientSupportActivity {
        val home = open<Activity>()
        Router.route(home, "client_support")
        return next(home) as ClientSupportActivity
    }

    @Test
    fun theTrainerAndConsultantButtonsOpenTheComposerForTheUser() {
        val user = login()
        // only tests make a user premium
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cortesy", true).commit()
        val screen = support()
        assertTrue(texts(screen).containsAll(listOf("Chat with a trainer", "Chat with a consultant")))
        // This is the baseline; the last assertion drops this many entries and looks only at the
        // rest.
        val before = composers.size

        screen.findViewById<View>(R.id.buttonChatWithTrainer).performClick()
        // Each button writes utm_content on the Intercom user, so reading it right after each
        // click tells the trainer button from the consultant button.
        assertEquals("fitness", Intercom.client().userAttributes["utm_content"])
        screen.findViewById<View>(R.id.buttonChatWithConsultor).performClick()
        assertEquals("consultor", Intercom.client().userAttributes["utm_content"])
        // the routes open it the same way
        Router.route(screen, "fitness_support")
        // Two button taps plus the fitness_support route make three composers, each opened for the
        // same user id.
        assertEquals(listOf(user.id, user.id, user.id), composers.drop(before))
    }

    @Test
    fun aFreeUserReachesThePaywall() {
        login()
        val screen = support()
        val before = composers.size
        screen.findViewById<View>(R.id.buttonChatWithTrainer).performClick()
        // For both the trainer button and the consultant_support route, the only requirement is
        // that the started activity's class name contains Subscription.
        assertTrue(shadowOf(screen).nextStartedActivity.component!!.className.contains("Subscription"))
        Router.route(screen, "consultant_support")
        assertTrue(shadowOf(screen).nextStartedActivity.component!!.className.contains("Subscription"))
        // Neither the tap nor the route may open a composer for a free user.
        assertEquals(before, composers.size)
    }

    @Test
    fun withNoRegisteredUserTheErrorDialogShows() {
        // login() is not called here, so there is no registered user.
        val screen = support()
        val before = composers.size
        screen.findViewById<View>(R.id.buttonChatWithConsultor).performClick()
        // The dialog can appear after a delay, so the test settles for 200 ms before reading the
        // latest dialog.
        settle(millis = 200)
        val shown = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(shown.toString(), shown.contains(screen.getString(R.string.an_unexpected_error_occurred_check_the_internet_and_try_again)))
        assertEquals(before, composers.size)
    }

    /**
     * This is the application whose default shared preferences hold the cortesy flag.
     */
    private val app get() = org.robolectric.RuntimeEnvironment.getApplication()
}
