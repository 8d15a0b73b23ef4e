/*
 * These tests cover VideoTrainingActivity as the loading screen hands it on. stream() returns the
 * intent the loading screen starts for the yoga workout. Tests either route that intent's extras
 * again through "video_training" or build the activity from it directly. premium() commits the
 * "cortesy" flag before routing. The pause flow answers the pause dialog with its negative button
 * and then the latest dialog with its positive one, which quits.
 */
package br.com.qualerio.progress.training

import android.app.Activity
import android.view.View
import android.widget.TextView
import android.preference.PreferenceManager
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.Workout
import br.com.qualerio.progress.presentation.activity.add_exercise.AddExerciseActivity
import br.com.qualerio.progress.presentation.activity.training.VideoTrainingActivity
import br.com.qualerio.progress.presentation.router.Router
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The streamed workout behind its gate; the backend stand-in streams each item as HLS. */
class VideoTrainingTest : AppTest() {

    /** Loads the yoga stream through the loading screen and returns the player's intent. */
    private fun stream(home: Activity) = startFromLoading(home, "loadingWorkout/t-yoga/w1", VideoTrainingActivity::class.java)

    /**
     * commit() writes synchronously, so the flag is stored before the next route reads
     * preferences.
     */
    private fun premium() = // only a test may make the user premium
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("cortesy", true).commit()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun posted(path: String) = backend.requests.any { it.method == "POST" && it.path == path }

    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    @Test
    fun aLockedStreamSendsAFreeUserToThePaywallThenPlaysPausesAndFinishes() {
        login()
        val home = open<Activity>()
        // The stream intent's own extras, with "lockedTraining" added, are what the
        // "video_training" route receives each time.
        val locked = stream(home).extras!!.apply { putBoolean("lockedTraining", true) }
        Router.route(home, "video_training", locked)
        // Without the flag, the route starts an activity whose class name contains "Subscription"
        // instead of the player.
        assertTrue(shadowOf(home).nextStartedActivity.component!!.className.contains("Subscription"))

        premium()
        Router.route(home, "video_training", locked)
        // back before the stream is started leaves at once
        next(home).apply { onBackPressed(); assertTrue(isFinishing) }
        Router.route(home, "video_training", locked)
        val screen = next(home) as VideoTrainingActivity
        // buttonDownload starts the stream and hides the start overlay.
        screen.findViewById<View>(R.id.buttonDownload).performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.relativePlayStartVideo).visibility)
        // "1/2" is the first of the workout's two items.
        waitFor("the stream") { screen.text(R.id.textExerciseNumber) == "1/2" }
        assertEquals("Yoga", screen.text(R.id.textExerciseName))
        waitFor("the start session") { posted("/training/t-yoga/w1/session/start") }

        screen.findViewById<View>(R.id.buttonPauseStreaming).performClick()
        waitFor("the pause") { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialog().getActionButton(WhichButton.NEGATIVE).performClick()
        settle(millis = 200)
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(AddExerciseActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
        waitFor("the quit session") { posted("/training/t-yoga/w1/session/quit") }
    }

    @Test
    fun theRestBeforeAnItemCanBeSkippedAndTheEndCompletesTheSession() {
        login()
        premium()
        val intent = stream(open())
        // the same workout streamed in one-second items, so that it ends within the test
        val workout = (intent.getSerializableExtra("workout") as Workout).apply {
            // The regex swaps the digits just before ".m3u8" for 1; for example, ".../30.m3u8"
            // becomes ".../1.m3u8", and the lookahead keeps the extension. Each duration is also
            // set to 1.
            items!!.forEach { it.url = it.url.replace(Regex("\\d+(?=\\.m3u8)"), "1"); it.duration = 1 }
        }
        val screen = Robolectric.buildActivity(VideoTrainingActivity::class.java, intent.putExtra("workout", workout)).setup().get()
        screen.findViewById<View>(R.id.buttonDownload).performClick()
        // Waits for the second item and its rest layout together.
        waitFor("the rest") { screen.text(R.id.textExerciseNumber) == "2/2" && screen.findViewById<View>(R.id.rootRestLayout).visibility == View.VISIBLE }
        // the item restarted under the rest plays on, but the rest earns no points
        val rest = screen.stopwatch.totalElapsedTimeInMilliSeconds
        // The stopwatch total is checked eight times 50 ms apart, about 400 ms in all, and must
        // not grow during the rest.
        repeat(8) { settle(millis = 50); assertEquals(rest, screen.stopwatch.totalElapsedTimeInMilliSeconds) }
        screen.findViewById<View>(R.id.buttonSkipRest).performClick()
        // Skipping hides the rest layout at once, without waiting for the rest to run out.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rootRestLayout).visibility)
        waitFor("the end") { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(AddExerciseActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        waitFor("the completed session") { posted("/training/t-yoga/w1/session/complete") }
    }

    @Test
    fun aRecordedClassPlaysAtOnceReportsContentSessionsAndEndsWithoutTheLog() {
        login()
        premium()
        val home = open<Activity>()
        // For this class, the loading screen starts the player on its own, with no Start press.
        Router.route(home, "loadingWorkout/t-class/w1")
        val loading = next(home)
        waitFor("the class") { shadowOf(loading).peekNextStartedActivity() != null }
        val screen = next(loading) as VideoTrainingActivity
        waitFor("the stream") { screen.text(R.id.textExerciseNumber) == "1/1" }
        // A class reports its sessions under /content instead of /training.
        waitFor("the start session") { posted("/content/t-class/w1/session/start") }

        screen.onBackPressed()
        waitFor("the pause") { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialog().getActionButton(WhichButton.NEGATIVE).performClick()
        settle(millis = 200)
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(screen.isFinishing)
        // Quitting a class finishes the screen without starting AddExerciseActivity.
        assertEquals(null, shadowOf(screen).nextStartedActivity)
        waitFor("the quit session") { posted("/content/t-class/w1/session/quit") }
    }
}
