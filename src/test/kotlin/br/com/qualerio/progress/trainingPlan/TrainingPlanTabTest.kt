/*
 * Tests the plan tab inside MainActivity, reached by the "plan" route. Each test first seeds the
 * backend's user, plan, logs or sessions and then opens the tab. It covers today's header pager
 * with its counter and start button, the week list, the points and remaining-days figures, and the
 * info dialogs. It also covers log deletion by long press, the overlay for a user without a plan,
 * and the retry after a failed GET /plan/today. The file also defines the top-level helpers the
 * plan tests share: started() for the intent an activity asked for, lastDialog() and press() for
 * dialog buttons, and shown() and row() for finding views by text.
 */
package br.com.qualerio.progress.trainingPlan

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.viewpager.widget.ViewPager
import android.widget.TextView
import backend.Log
import backend.Session
import backend.User
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.activity.loading.LoadingActivity
import br.com.qualerio.progress.presentation.activity.login.LoginChatActivity
import br.com.qualerio.progress.presentation.activity.subscription.SubscriptionActivity
import br.com.qualerio.progress.presentation.activity.trainingPlan.CompleteTrainingPlanActivity
import br.com.qualerio.progress.presentation.activity.trainingPlan.EditWeekTrainingPlanActivity
import br.com.qualerio.progress.presentation.router.Router
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

/** The plan tab (TrainingPlanFragment in MainActivity): today's items, this week, points and the plan's buttons. */
class TrainingPlanTabTest : AppTest() {

    /** Puts [workout] ("trainingId/workoutId") on today in the user's plan, whatever the weekday. */
    private fun User.trainsToday(workout: String) {
        // The slot index is the number of days from the plan's start to today. With a plan
        // starting this Monday and today a Thursday, it writes slot 3, replacing whatever that day
        // held.
        val p = plan!!
        p.slots[ChronoUnit.DAYS.between(p.start, LocalDate.now()).toInt()] = mutableListOf(workout)
    }

    private fun openPlan(): Activity {
        val start = open<Activity>()
        Router.route(start, "plan")
        // The tab is ready once its loading layout is gone.
        return next(start).also { main -> waitFor("the plan") { main.findViewById<View>(R.id.loadingLayout).visibility == View.GONE } }
    }

    @Test
    fun showsTodayAndThisWeekAndStartsTodaysWorkout() {
        val user = login()
        user.trainsToday("t-start/w1")
        // The arguments follow the order in which Backend.log builds a Log: id, user, exercise id,
        // name, minutes (10), points (40), source.
        backend.logs += Log("log1", user, "ex-squat", "Squats", 10, 40, "app")
        val main = openPlan()

        val shown = texts(main)
        assertTrue(shown.containsAll(listOf("Today's training", "Starter", "Full body 1", "Squats", "Edit program")))
        // The week number is filled once the profile arrives, so the test waits on it before
        // reading the points.
        waitFor("the profile") { main.findViewById<TextView>(R.id.textViewWeekNumber).text == "1" }
        assertTrue(main.findViewById<TextView>(R.id.textViewEarnedPts).text.contains("40"))
        // Today counts as a remaining day. With a 4-week plan started 3 days ago: 28 - (3 + 1) + 1
        // = 25.
        val daysLeft = 4 * 7 - (ChronoUnit.DAYS.between(user.plan!!.start, LocalDate.now()).toInt() + 1) + 1
        assertEquals("$daysLeft days remaining", main.findViewById<TextView>(R.id.daysRemaining).text)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.buttonSubscribeTrainingPlan).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.challengeCompleted).visibility)

        main.findViewById<View>(R.id.buttonHeaderDetails).performClick()
        val loading = started(main)
        assertEquals(LoadingActivity::class.java.name, loading.component!!.className)
        assertEquals("t-start", loading.getStringExtra("trainingID"))
        assertEquals("w1", loading.getStringExtra("workoutId"))
        // The tab's first backend call is expected to be GET /plan/today.
        assertEquals("GET /plan/today", backend.requests.first().let { "${it.method} ${it.path}" })

        // today's second item, the log, is the header's next page
        assertEquals("1 of 2", main.findViewById<TextView>(R.id.textCounterHeaderDetails).text)
        // Setting currentItem changes the page without a swipe. The counter and category must
        // follow the page.
        main.findViewById<ViewPager>(R.id.pagerHeaderDetails).currentItem = 1
        assertEquals("2 of 2", main.findViewById<TextView>(R.id.textCounterHeaderDetails).text)
        assertEquals("Logged", main.findViewById<TextView>(R.id.textCategoryHeaderDetails).text)
        // its header is its own: not the workout's page before it
        assertEquals("Today's training", main.findViewById<TextView>(R.id.textTitleHeaderDetails).text)
        main.findViewById<View>(R.id.buttonHeaderDetails).performClick()
        // On the log's page, the header button must not start the workout from the first page.
        assertNotEquals("w1", started(main).getStringExtra("workoutId"))
    }

    @Test
    fun buttonsOpenTheWeekEditorTheFullPlanAndThePaywall() {
        val user = login()
        user.trainsToday("t-strong/w2") // a locked workout
        val main = openPlan()

        // A locked workout in today's header sends the free user to SubscriptionActivity, tagged
        // with the header's own event name.
        main.findViewById<View>(R.id.buttonHeaderDetails).performClick()
        assertEquals("todayWorkoutPlan", started(main).also {
            assertEquals(SubscriptionActivity::class.java.name, it.component!!.className)
        }.getStringExtra(Router.SUBS_FROM_EVENT))

        // row() climbs from the title text to its day row, whose click carries a different event
        // name from the header's.
        row(main, "Upper body").performClick() // the same workout in the week's list
        assertEquals("itemClickPlan", started(main).getStringExtra(Router.SUBS_FROM_EVENT))

        main.findViewById<View>(R.id.buttonEditTrainingPlan).performClick()
        val edit = started(main)
        assertEquals(EditWeekTrainingPlanActivity::class.java.name, edit.component!!.className)
        // The plan is in its first week, so the edit button targets the week id ending in -w1.
        assertEquals("${user.plan!!.id}-w1", edit.getStringExtra(EditWeekTrainingPlanActivity.WEEK_ID_EXTRAS))

        main.findViewById<View>(R.id.buttonCompleteTrainingPlan).performClick()
        assertEquals(CompleteTrainingPlanActivity::class.java.name, started(main).component!!.className)

        main.findViewById<View>(R.id.buttonSubscribeTrainingPlan).performClick()
        assertEquals("training_plan_button", started(main).getStringExtra(Router.SUBS_FROM_EVENT))
    }

    @Test
    fun infoDialogsExplainPointsAndTheWorkoutStatus() {
        val user = login()
        user.trainsToday("t-start/w1")
        // A completed session on today's workout gives the header item a status, which makes the
        // status icon visible.
        backend.sessions += Session(user, "t-start", "w1", "complete", LocalDateTime.now(), 600)
        backend.logs += Log("log1", user, "ex-squat", "Squats", 100, 400, "app") // past the weekly goal of 300
        val main = openPlan()
        // challengeCompleted is expected to show once the profile reports this week's points past
        // the goal.
        waitFor("the profile") { main.findViewById<View>(R.id.challengeCompleted).visibility == View.VISIBLE }

        main.findViewById<View>(R.id.pointsInfoWeekHeader).performClick()
        assertTrue(texts(lastDialog().window!!.decorView).contains("Weekly points goal"))

        // The also block checks the icon is visible before clicking it.
        main.findViewById<View>(R.id.imageStatusHeaderDetails).also { assertEquals(View.VISIBLE, it.visibility) }.performClick()
        assertTrue(texts(lastDialog().window!!.decorView).contains("Training status"))
    }

    @Test
    fun longPressDeletesALogAndAFailureKeepsIt() {
        val user = login()
        backend.logs += Log("log1", user, "ex-squat", "Squats", 10, 40, "app")
        backend.logs += Log("log2", user, "ex-pushup", "Push-ups", 5, 20, "app")
        val main = openPlan()

        // Only the second log's delete fails. The first log is deleted afterwards to show the
        // success path.
        backend.failures["POST /user_exercise/log2/delete"] = 500
        // A long press asks for confirmation, and POSITIVE sends the delete.
        row(main, "Push-ups").performLongClick()
        lastDialog().press(WhichButton.POSITIVE)
        waitFor("the error") { texts(lastDialog().window!!.decorView).contains("Unfortunately something went wrong.") }
        // After the error, the backend's list is unchanged and the row stays on screen.
        assertEquals(2, backend.logs.size)
        assertTrue(texts(main).contains("Push-ups"))

        row(main, "Squats").performLongClick()
        assertTrue(texts(lastDialog().window!!.decorView).contains("Delete"))
        lastDialog().press(WhichButton.POSITIVE)
        // The row goes away only once the backend has answered.
        waitFor("the log to go") { !texts(main).contains("Squats") }
        assertEquals(listOf("log2"), backend.logs.map { it.id })
        // The delete path carries the log's own id.
        assertEquals("POST /user_exercise/log1/delete", backend.requests.last().let { "${it.method} ${it.path}" })
    }

    @Test
    fun withoutAPlanTheBlockedOverlayOpensThePlanChat() {
        // plan = false logs in a user whose plan is null, which gives the tab its blocked overlay.
        login(plan = false)
        val main = openPlan()
        waitFor("the overlay") { main.findViewById<View>(R.id.rootViewBlockedFeature).visibility == View.VISIBLE }
        assertEquals("You do not have a training plan yet.", main.findViewById<TextView>(R.id.textDescriptionBlockedFeature).text)
        assertEquals(View.GONE, main.findViewById<View>(R.id.buttonSubscribeTrainingPlan).visibility)

        main.findViewById<View>(R.id.buttonBlockedFeature).performClick()
        val chat = started(main)
        assertEquals(LoginChatActivity::class.java.name, chat.component!!.className)
        // initState and volatileChat are the extras the overlay button passes to the chat.
        assertEquals("state_plan_start", chat.getStringExtra("initState"))
        assertTrue(chat.getBooleanExtra("volatileChat", false))
    }

    @Test
    fun aServerErrorOffersToRetry() {
        login()
        // Set before routing, so the tab's first load fails.
        backend.failures["GET /plan/today"] = 500
        val start = open<Activity>()
        Router.route(start, "plan")
        val main = next(start)
        waitFor("the error") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The loading layout stays up while the error dialog shows.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.loadingLayout).visibility)

        backend.failures.clear()
        // Clearing the failures first lets the retry that POSITIVE fires succeed.
        lastDialog().press(WhichButton.POSITIVE)
        waitFor("the plan") { main.findViewById<View>(R.id.loadingLayout).visibility == View.GONE }
        assertTrue(texts(main).contains("Edit program"))
        // The count includes the failed request and the retry.
        assertEquals(2, backend.requests.count { it.path == "/plan/today" })
    }
}

/** The activity [from] asked to start, not built. */
internal fun started(from: Activity): Intent =
    shadowOf(from).nextStartedActivity ?: shadowOf(from.application).nextStartedActivity ?: throw AssertionError("nothing started")

/**
 * The cast throws when no dialog has been shown yet or the latest one is of another kind. A wait
 * that may run before the dialog appears therefore wraps the call in runCatching.
 */
internal fun lastDialog() = ShadowDialog.getLatestDialog() as MaterialDialog

internal fun MaterialDialog.press(which: WhichButton) {
    getActionButton(which).performClick()
    // Idling the main looper runs what the click posted, such as the dismissal and its callbacks,
    // before the test asserts.
    shadowOf(android.os.Looper.getMainLooper()).idle()
}

/** The first visible view that shows [text]. */
internal fun shown(activity: Activity, text: String): View {
    // Depth-first over the view tree. A view that is not VISIBLE is skipped along with everything
    // under it. A TextView matches on exact text, and the first match in child order wins.
    fun find(v: View): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text.toString() == text -> v
        v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    // Starting at the window's decor view covers the activity's hierarchy but not dialogs, which
    // have windows of their own.
    return find(activity.window.decorView) ?: throw AssertionError("nothing shows $text")
}

/** The list row (day item) that shows [text]. */
internal fun row(activity: Activity, text: String): View {
    var v = shown(activity, text)
    // Walks up the parents to the view with id rootWeekDayLog. If the text lies outside any such
    // row, the walk passes the decor view, whose parent is not a View, and the cast throws.
    while (v.id != R.id.rootWeekDayLog) v = v.parent as View
    return v
}
