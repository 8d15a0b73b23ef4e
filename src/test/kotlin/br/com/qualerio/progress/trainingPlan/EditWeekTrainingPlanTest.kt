/*
 * Checks the week editor at route "edit_training_plan_week/<weekId>", where a week's day cards are
 * reordered by dragging and then saved. A helper feeds raw touch events to the RecyclerView and
 * advances the main looper between them, so the long press and the drag run through the widget's
 * own handling. The tests read the backend's plan slots before and after the POST to
 * /plan_weeks/<id>/update. Two more tests cover a failing save, whose error dialog closes the
 * editor when pressed, and the Quit confirmation on back.
 */
package br.com.qualerio.progress.trainingPlan

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.router.Router
import com.afollestad.materialdialogs.WhichButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Reordering a week's days (EditWeekTrainingPlanActivity, route edit_training_plan_week/:weekId). */
class EditWeekTrainingPlanTest : AppTest() {

    private fun openWeek(weekId: String): Activity {
        val start = open<Activity>()
        Router.route(start, "edit_training_plan_week/$weekId")
        return next(start).also { edit -> waitFor("the week") { edit.findViewById<View>(R.id.loadingLayout).visibility == View.GONE } }
    }

    /** Long-presses the first day card and drags it below the second, as a finger would. */
    private fun dragFirstDayBelowSecond(list: RecyclerView) {
        // Children 0 and 1 are the first two laid-out cards, the week's first two days while the
        // list is at its top.
        val first = list.getChildAt(0)
        val second = list.getChildAt(1)
        val x = first.width / 2f
        val y = first.height / 2f
        // All events share one downTime, as the events of a single gesture must. Each event gets
        // the current uptime as its event time.
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, toY: Float) =
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, toY, 0))
        touch(MotionEvent.ACTION_DOWN, y)
        // Advancing the main looper a full second lets the long-press detection fire, which starts
        // the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)) // long press
        // The target is one card height plus 10 pixels below the start point. When both cards are
        // the same height, that is just past the second card's centre.
        val to = y + second.height + 10
        // Ten MOVE steps give a gradual drag. For example, with y = 50 and to = 160 the points are
        // 61, 72 and so on up to 160.
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, y + (to - y) * i / 10)
        touch(MotionEvent.ACTION_UP, to)
        // Idling afterwards lets the drop and the adapter's move settle before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
    }

    @Test
    fun draggedDaysAreSavedInTheirNewOrder() {
        val user = login()
        val plan = user.plan!!
        val edit = openWeek("${plan.id}-w1")
        // Slots are indexed by day counted from the plan's start, so slot 0 is the first day of
        // week 1.
        assertEquals(listOf("t-start/w1"), plan.slots[0]) // Monday trains, Tuesday rests
        assertTrue(plan.slots[1].isEmpty())

        val list = edit.findViewById<RecyclerView>(R.id.recyclerEditWeek)
        dragFirstDayBelowSecond(list)
        // The texts up to the workout title are narrowed to day names, the rest label, the workout
        // title and the ≡ mark, with duplicates removed. After the swap, the rest day sits under
        // Mon and the workout under Tue.
        assertEquals(listOf("Mon", "Rest day", "≡", "Tue", "Full body 1"), texts(edit).let { it.subList(0, it.indexOf("Full body 1") + 1) }
            .filter { it in listOf("Mon", "Tue", "Rest day", "Full body 1", "≡") }.distinct())

        edit.findViewById<View>(R.id.buttonSaveChangesEditWeek).performClick()
        waitFor("the save") { edit.isFinishing }
        // The save must be the last request and must reach the week's own update path.
        assertEquals("POST /plan_weeks/${plan.id}-w1/update", backend.requests.last().let { "${it.method} ${it.path}" })
        // The workout has moved from slot 0 to slot 1, so the backend stored the order the screen
        // sent.
        assertTrue(plan.slots[0].isEmpty())
        assertEquals(listOf("t-start/w1"), plan.slots[1])
    }

    @Test
    fun aFailedSaveShowsTheErrorThenCloses() {
        val user = login()
        val edit = openWeek("${user.plan!!.id}-w1")
        backend.failures["POST /plan_weeks/${user.plan!!.id}-w1/update"] = 500
        edit.findViewById<View>(R.id.buttonSaveChangesEditWeek).performClick()
        // runCatching covers the moments before a MaterialDialog exists, when the cast in
        // lastDialog() or the window lookup throws.
        waitFor("the error") { runCatching { texts(lastDialog().window!!.decorView).contains("Unfortunately something went wrong.") }.getOrDefault(false) }
        // The error dialog is up, but the editor finishes only once its button is pressed.
        assertFalse(edit.isFinishing)
        lastDialog().press(WhichButton.POSITIVE)
        assertTrue(edit.isFinishing)
    }

    @Test
    fun backAsksBeforeLeavingWithoutSaving() {
        val user = login()
        val edit = openWeek("${user.plan!!.id}-w1")
        edit.onBackPressed()
        assertTrue(texts(lastDialog().window!!.decorView).contains("Quit"))
        lastDialog().press(WhichButton.NEGATIVE)
        assertFalse(edit.isFinishing)
        edit.onBackPressed()
        lastDialog().press(WhichButton.POSITIVE)
        assertTrue(edit.isFinishing)
    }
}
