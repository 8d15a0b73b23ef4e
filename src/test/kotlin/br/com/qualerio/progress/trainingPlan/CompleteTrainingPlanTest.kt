/*
 * Exercises the full-plan screen reached through the "training_plan_complete" route. One helper
 * routes a started activity there; another lists the week views the screen puts into its
 * container. The tests wait until four weeks are present, then click week headers, day rows and
 * edit buttons. They check visibilities and the intents the clicks start, read through the shared
 * started() helper. Premium access is switched on by writing the "cortesy" default preference
 * between two clicks of the same row, and a failure entry on GET /plan drives the error dialog
 * path.
 */
package br.com.qualerio.progress.trainingPlan

import android.app.Activity
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.activity.loading.LoadingActivity
import br.com.qualerio.progress.presentation.activity.subscription.SubscriptionActivity
import br.com.qualerio.progress.presentation.activity.trainingPlan.EditTrainingPlanActivity
import br.com.qualerio.progress.presentation.activity.trainingPlan.EditWeekTrainingPlanActivity
import br.com.qualerio.progress.presentation.router.Router
import com.afollestad.materialdialogs.WhichButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The full plan (CompleteTrainingPlanActivity, route training_plan_complete). */
class CompleteTrainingPlanTest : AppTest() {

    private fun openFullPlan(): Activity {
        val start = open<Activity>()
        Router.route(start, "training_plan_complete")
        return next(start)
    }

    /**
     * Returns the container's direct children in order, one per week. The list is empty while the
     * plan is still loading, which is what the waits poll on.
     */
    private fun weeks(plan: Activity) = plan.findViewById<ViewGroup>(R.id.containerTrainingPlanComplete).let { c ->
        (0 until c.childCount).map { c.getChildAt(it) }
    }

    @Test
    fun showsEveryWeekWithTheCurrentOpenAndADayLeadsToThePaywall() {
        login()
        val plan = openFullPlan()
        // The size check doubles as the wait for the asynchronous load to finish.
        waitFor("the weeks") { weeks(plan).size == 4 }
        assertEquals(listOf("Week 1", "Week 2", "Week 3", "Week 4"),
            weeks(plan).map { it.findViewById<TextView>(R.id.textWeekNameCompletePlan).text.toString() })
        // Only the first week's day list is expanded on load. This expects the user's plan to be
        // in its first week, so that the open week is week 1.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE),
            weeks(plan).map { it.findViewById<View>(R.id.recyclerCompletePlan).visibility })
        assertTrue(texts(plan).containsAll(listOf("Mon", "Full body 1", "Full body 2", "Rest day")))

        // Without premium the row click starts SubscriptionActivity instead of the workout, tagged
        // with the screen's event name under Router.SUBS_FROM_EVENT.
        row(plan, "Full body 1").performClick()
        val paywall = started(plan)
        assertEquals(SubscriptionActivity::class.java.name, paywall.component!!.className)
        assertEquals("itemClickPlanComplete", paywall.getStringExtra(Router.SUBS_FROM_EVENT))

        // past the gate: only a test may make the user premium
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("cortesy", true).commit()
        row(plan, "Full body 1").performClick()
        val workout = started(plan)
        assertEquals(LoadingActivity::class.java.name, workout.component!!.className)
        // t-start is the training behind the "Full body 1" row, the same one WorkoutsTest opens.
        assertEquals("t-start", workout.getStringExtra("trainingID"))
    }

    @Test
    fun weeksOpenAndCloseAndTheEditButtonsRoute() {
        val user = login()
        val plan = openFullPlan()
        waitFor("the weeks") { weeks(plan).size == 4 }
        val second = weeks(plan)[1]
        // Clicking a collapsed week's header expands it. A second click collapses it again, which
        // is checked further down by the edit button going away.
        second.findViewById<View>(R.id.headerWeekCompletePlan).performClick()
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.recyclerCompletePlan).visibility)

        second.findViewById<View>(R.id.buttonEditCompletePlan).performClick()
        val week = started(plan)
        assertEquals(EditWeekTrainingPlanActivity::class.java.name, week.component!!.className)
        // Week ids have the form <planId>-w<n> with n counted from 1, so the second week is -w2.
        assertEquals("${user.plan!!.id}-w2", week.getStringExtra(EditWeekTrainingPlanActivity.WEEK_ID_EXTRAS))

        second.findViewById<View>(R.id.headerWeekCompletePlan).performClick()
        assertEquals(View.GONE, second.findViewById<View>(R.id.buttonEditCompletePlan).visibility)

        plan.findViewById<View>(R.id.buttonEditPlan).performClick()
        val edit = started(plan)
        assertEquals(EditTrainingPlanActivity::class.java.name, edit.component!!.className)
        assertEquals(user.plan!!.id, edit.getStringExtra(EditTrainingPlanActivity.PLAN_ID_EXTRAS))
    }

    @Test
    fun aServerErrorClosesTheScreenOnOk() {
        login()
        // Set before the screen opens, so the very first GET /plan fails.
        backend.failures["GET /plan"] = 500
        val plan = openFullPlan()
        waitFor("the error") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // OK on the error dialog finishes the activity. isFinishing reports that even before the
        // activity is destroyed.
        lastDialog().press(WhichButton.POSITIVE)
        assertTrue(plan.isFinishing)
    }
}
