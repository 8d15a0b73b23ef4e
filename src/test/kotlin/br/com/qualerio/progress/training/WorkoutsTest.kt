/*
 * Drives the workouts screen of one training under Robolectric. A helper routes a started activity
 * to "training/<id>" and waits for the list to load. The tests then click the start button and the
 * rows, and read the intents those clicks leave on the screen's shadow. One test also checks the
 * backend's request log, and that a destroyed screen is no longer registered on EventBus. The
 * other checks that a locked workout sends a free user to a subscription screen.
 */
package br.com.qualerio.progress.training

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.activity.loading.LoadingActivity
import br.com.qualerio.progress.presentation.activity.workouts.WorkoutsActivity
import br.com.qualerio.progress.presentation.router.Router
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WorkoutsTest : AppTest() {

    /**
     * The wait ends when either of the two titles shows, so one helper serves each training the
     * tests open without being told which titles to expect.
     */
    private fun workouts(trainingId: String): WorkoutsActivity {
        val home = open<Activity>()
        Router.route(home, "training/$trainingId")
        val screen = next(home) as WorkoutsActivity
        waitFor("the training") { texts(screen).contains("Full body 1") || texts(screen).contains("Legs and core") }
        return screen
    }

    @Test
    fun listsTheWorkoutsAndStartsTheNextOne() {
        login()
        val screen = workouts("t-start")
        val shown = texts(screen)
        assertTrue(shown.toString(), shown.containsAll(listOf("Starter", "Full body 1", "Full body 2", "Start")))
        assertTrue(backend.requests.any { it.method == "GET" && it.path == "/training/t-start" })

        // nextStartedActivity takes the intent the click asked for off the shadow's queue. The
        // activity itself is never built, so only its class and extras are checked.
        screen.findViewById<android.view.View>(R.id.startWorkout).performClick()
        val loading = shadowOf(screen).nextStartedActivity
        assertEquals(LoadingActivity::class.java.name, loading.component!!.className)
        assertEquals("t-start", loading.getStringExtra("trainingID"))
        assertEquals("w1", loading.getStringExtra("workoutId"))

        // a row opens its own workout
        val list = screen.findViewById<RecyclerView>(R.id.recyclerWorkouts)
        // Position 1 is the second row. Its holder exists only once the RecyclerView has laid that
        // row out, hence the !!.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.rootLayoutWorkouts).performClick()
        assertEquals("w2", shadowOf(screen).nextStartedActivity.getStringExtra("workoutId"))

        // a closed screen leaves the event bus
        val closed = Robolectric.buildActivity(WorkoutsActivity::class.java, screen.intent).setup().destroy().get()
        assertFalse(EventBus.getDefault().isRegistered(closed))
    }

    @Test
    fun aLockedWorkoutSendsAFreeUserToThePaywall() {
        login()
        val screen = workouts("t-strong")
        val list = screen.findViewById<RecyclerView>(R.id.recyclerWorkouts)
        // The second row of this training is expected to be locked. Starting the paywall can
        // happen later than the click, so the test polls peekNextStartedActivity, which does not
        // consume the intent, before reading it.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.rootLayoutWorkouts).performClick()
        waitFor("the paywall") { shadowOf(screen).peekNextStartedActivity() != null }
        assertTrue(shadowOf(screen).nextStartedActivity.component!!.className.contains("Subscription"))
    }
}
