/*
 * Robolectric tests of MainActivity. They cover the bottom bar and the plan button, and that tabs
 * come back after their view is rebuilt. A route and a recreation must leave the bar on the tab
 * shown, and the plan route must fall back when the plan feature is off. The show-case tour runs
 * once, and a saved stopwatch context decides what opens. Last, the push and support services must
 * get the profile's tags. Each test logs in first. FeaturesPreferences is cleared after each test,
 * so one test's plan setting does not carry into the next.
 */
package br.com.qualerio.progress.main

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.StopwatchContext
import br.com.qualerio.progress.data.model.StopwatchContextType
import br.com.qualerio.progress.data.preferences.FeaturesPreferences
import br.com.qualerio.progress.presentation.activity.main.MainActivity
import br.com.qualerio.progress.presentation.activity.numee_chat.WktChatFragment
import br.com.qualerio.progress.presentation.activity.trainingPlan.TrainingPlanFragment
import br.com.qualerio.progress.presentation.fragments.FeedFragment
import br.com.qualerio.progress.presentation.fragments.HomeFragment
import br.com.qualerio.progress.presentation.fragments.ProfileFragment
import br.com.qualerio.progress.presentation.fragments.SettingsFragment
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.helpers.StopwatchContextHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.afollestad.materialdialogs.WhichButton
import com.onesignal.OneSignal
import io.intercom.android.sdk.Intercom
import br.com.qualerio.progress.util.helpers.IntercomHelper
import me.toptas.fancyshowcase.FancyShowCaseView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MainActivity: the bottom bar and plan button, the show-case tour, the stopwatch context and the profile's tags. */
class MainScreenTest : AppTest() {

    /**
     * Read on each use, because each test runs with a new application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun forgetThePlanFeature() = FeaturesPreferences.clear()

    @Test
    fun bottomBarAndPlanButtonSwitchTabs() {
        login()
        val main = openTab("feed")
        // The bar taps below switch tabs synchronously, so plain asserts follow each tap.
        assertTrue(main.tab is FeedFragment)
        waitFor("the feed") { texts(main).contains("Morning run done!") }

        main.tapTab(R.id.profile_bn)
        assertTrue(main.tab is ProfileFragment)
        main.tapTab(R.id.workout_bn)
        assertTrue(main.tab is HomeFragment)
        main.tapTab(R.id.more_bn)
        assertTrue(main.tab is SettingsFragment)
        main.findViewById<View>(R.id.fabPlan).performClick()
        // The plan button's switch is not done on return, so it is waited for.
        waitFor("the plan tab") { main.tab is TrainingPlanFragment }

        // A history route opens its own MainActivity showing the chat fragment.
        assertTrue(openTab("history").tab is WktChatFragment)
    }

    @Test
    fun tabsWorkAgainWhenTheirViewIsRebuilt() {
        login(name = "Carla Dias")
        val main = openTab("trainings")
        waitFor("the library") { texts(main).contains("Start here") }
        // Each rebuild must leave the tab's content showing, whether it is waited for or, for the
        // settings tab, right away.
        main.rebuildTabView()
        waitFor("the library again") { texts(main).contains("Start here") }
        main.tapTab(R.id.profile_bn)
        waitFor("the profile") { texts(main).contains("Carla Dias") }
        main.rebuildTabView()
        waitFor("the profile again") { texts(main).contains("Carla Dias") }
        main.tapTab(R.id.more_bn)
        main.rebuildTabView()
        assertTrue(texts(main).contains(app.getString(R.string.activities_history)))
    }

    @Test
    fun aRouteInPlaceAndARecreationKeepTheBarOnTheShownTab() {
        login()
        // Starts on the plan route and then routes to the feed within the same activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.PARAM_FRAGMENT, "plan")).setup()
        // Pairs the selected bar item with the drawable resource the plan button's background was
        // made from, so one equality checks both.
        fun bar() = controller.get().findViewById<BottomNavigationView>(R.id.bottomNavigationBar).selectedItemId to
            shadowOf(controller.get().findViewById<View>(R.id.fabPlan).background).createdFromResId
        Router.route(controller.get(), "feed")
        // The route's fragment change runs only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get().tab is FeedFragment)
        assertEquals(R.id.feed_bn to R.drawable.shape_wkt_plan_button_pressed, bar())
        // recreated, as on rotation
        controller.recreate()
        assertTrue(controller.get().tab is FeedFragment)
        assertEquals(R.id.feed_bn to R.drawable.shape_wkt_plan_button_pressed, bar())
    }

    @Test
    fun withoutThePlanFeatureThePlanRouteShowsTrainings() {
        login()
        FeaturesPreferences.planFeature = false
        val main = openTab("plan")
        assertTrue(main.tab is HomeFragment)
        // With the feature off, the bar has no plan item and the plan button is gone.
        assertNull(main.findViewById(R.id.plan_bn))
        assertEquals(View.GONE, main.findViewById<View>(R.id.fabPlan).visibility)
    }

    @Test
    fun showCaseTourRunsOnce() {
        login()
        FeaturesPreferences.planFeature = true
        val main = openTab("trainings")
        val steps = listOf(R.string.show_case_1, R.string.show_case_2, R.string.show_case_3).map(app::getString)
        // The tour's first step shows one of the three texts.
        waitFor("the tour") { texts(main).any { it in steps } }
        // each tap closes one step and shows the next
        val seen = mutableListOf<String>()
        while (true) {
            // Tour steps are FancyShowCaseView children of the decor view; the loop ends when none
            // is left.
            val step = (main.window.decorView as ViewGroup).let { d -> (0 until d.childCount).map(d::getChildAt) }
                .filterIsInstance<FancyShowCaseView>().firstOrNull() ?: break
            seen += texts(step)
            step.performClick()
        }
        // All three steps show, each once and in order.
        assertEquals(steps, seen)

        val again = openTab("feed")
        waitFor("the feed") { texts(again).contains("Morning run done!") }
        // A later opening shows no step again.
        assertTrue(texts(again).none { it in steps })
    }

    @Test
    fun anInProgressStopwatchReopensTheAudioWorkoutAndABackupAsksFirst() {
        login()
        StopwatchContextHelper.saveContext(StopwatchContext(type = StopwatchContextType.IN_PROGRESS, exerciseId = "ex-run"))
        // Gives the app 200 ms of clock and looper after the save, before the screen opens.
        settle(millis = 200)
        // behind the gate first: a non-premium user reaches the paywall
        val free = openTab("trainings")
        // runCatching treats a throw from started, before anything has started, as "not yet".
        waitFor("the paywall") { runCatching { started(free).target() == "SubscriptionActivity" }.getOrDefault(false) }
        // With this default preference set, the same route starts the audio workout instead of the
        // paywall.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cortesy", true).commit()
        val main = openTab("trainings")
        assertEquals("AudioTrainingActivity", started(main).target())

        StopwatchContextHelper.saveContext(StopwatchContext(type = StopwatchContextType.BACKUP, exerciseId = "ex-run"))
        settle(millis = 200)
        val backup = openTab("trainings")
        // A backup context asks at once whether to keep the unsaved workout; yes resumes it on the
        // map screen.
        assertTrue(dialogTexts().contains(app.getString(R.string.unsaved_workout)))
        dialog().press(WhichButton.POSITIVE)
        assertEquals("MapResumeActivity", started(backup).target())
        openTab("trainings")
        // No discards the backup, and the saved context becomes null.
        dialog().press(WhichButton.NEGATIVE)
        waitFor("the discard") { StopwatchContextHelper.getSavedContext() == null }
    }

    @Test
    fun profileUpdatesPushTagsToThePushAndSupportServices() {
        val user = login()
        // Clears earlier values, so the tags checked below come from this run's profile load.
        OneSignal.tags.clear()
        IntercomHelper.logout()
        openTab("trainings")
        waitFor("the profile's tags") { OneSignal.tags["email"] == user.email }
        assertEquals("false", OneSignal.tags["subscriber"])
        assertEquals(user.id, Intercom.client().userId)
        assertEquals(user.email, Intercom.client().userAttributes["email"])
    }
}
