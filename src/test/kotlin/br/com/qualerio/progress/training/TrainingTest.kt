/*
 * These tests run TrainingActivity with the intent the loading screen produces. player() logs in
 * and uses startFromLoading for the starter workout. Each test builds the activity itself from
 * that intent, in one case after replacing its "workout" extra, presses start, and follows the
 * screen until it hands on to AddExerciseActivity. The test then checks the session POSTs the
 * backend recorded.
 */
package br.com.qualerio.progress.training

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.Workout
import br.com.qualerio.progress.data.preferences.SettingsPreferences
import br.com.qualerio.progress.presentation.activity.add_exercise.AddExerciseActivity
import br.com.qualerio.progress.presentation.activity.training.TrainingActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The downloaded video workout (TrainingActivity), as the loading screen hands it on. */
class TrainingTest : AppTest() {

    /** Loads the starter workout through the loading screen and returns the player's intent. */
    private fun player(): Intent {
        login()
        return startFromLoading(open(), "loadingWorkout/t-start/w1", TrainingActivity::class.java)
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Matches the method and exact path, so the start, complete and quit sessions are told apart.
     */
    private fun posted(path: String) = backend.requests.any { it.method == "POST" && it.path == path }

    @Test
    fun playsTheWorkoutToItsEndAndOpensTheLog() {
        val intent = player()
        // the same workout with one-second items, so that it ends within the test
        val workout = (intent.getSerializableExtra("workout") as Workout).apply { items!!.forEach { it.duration = 1 } }
        // putExtra replaces the original workout in the same intent before the activity is built.
        val screen = Robolectric.buildActivity(TrainingActivity::class.java, intent.putExtra("workout", workout)).setup().get()
        screen.click(R.id.button_start_training)
        waitFor("the first exercise") { texts(screen).contains("Squats") }
        // its clip plays from the download
        val clip = screen.findViewById<PlayerView>(R.id.videoView).player!!
        // A one-second clip may already have ended by the time it is checked, so ENDED is accepted
        // alongside READY.
        waitFor("the clip") { clip.playbackState == Player.STATE_READY || clip.playbackState == Player.STATE_ENDED }
        assertNull(clip.playerError)
        // a rest's last seconds play the next exercise's preview without pausing it
        waitFor("the rest") { screen.findViewById<View>(R.id.relative_rest_container).visibility == View.VISIBLE }
        var paused = 0
        // The listener is attached only once the rest is visible and counts every switch of
        // playWhenReady to false. Zero after 300 ms means the preview played on.
        screen.findViewById<PlayerView>(R.id.videoView).player!!.addListener(object : Player.EventListener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) { if (!playWhenReady) paused++ }
        })
        settle(millis = 300)
        assertEquals(0, paused)
        waitFor("the end") { shadowOf(screen).peekNextStartedActivity() != null }
        val log = shadowOf(screen).nextStartedActivity
        assertEquals(AddExerciseActivity::class.java.name, log.component!!.className)
        assertEquals("ex-squat", log.getStringExtra("exerciseId"))
        // The log intent carries the first exercise's id and the duration of 1 set above.
        assertEquals(1, log.getIntExtra("duration", 0))
        assertTrue(screen.isFinishing)
        waitFor("the sessions") { posted("/training/t-start/w1/session/start") && posted("/training/t-start/w1/session/complete") }
    }

    @Test
    fun pausesResumesTogglesMusicAndQuitsOnConfirmation() {
        val intent = player()
        // Snapshots the live threads named "ExoPlayer:Playback"; taking it before the screen
        // exists leaves only this screen's players in the difference.
        val playing = { Thread.getAllStackTraces().keys.filter { it.name == "ExoPlayer:Playback" }.toSet() }
        val before = playing()
        val shown = Robolectric.buildActivity(TrainingActivity::class.java, intent).setup()
        val screen = shown.get()
        val music = SettingsPreferences.hasMusicSetting
        screen.click(R.id.button_mute_sound)
        // The mute button flips the stored music setting.
        assertEquals(!music, SettingsPreferences.hasMusicSetting)

        screen.click(R.id.button_start_training)
        waitFor("the first exercise") { texts(screen).contains("Squats") }
        screen.click(R.id.button_pause)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.relative_resume).visibility)
        val timer = screen.findViewById<TextView>(R.id.textExerciseTimer)
        val left = timer.text.toString()
        settle(5)
        // While paused, the exercise timer text must not change.
        assertEquals(left, timer.text.toString())
        screen.click(R.id.button_resume_training)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.relative_resume).visibility)
        waitFor("the clock to run again") { timer.text.toString() != left }

        screen.click(R.id.button_stop_training)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(AddExerciseActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
        waitFor("the quit session") { posted("/training/t-start/w1/session/quit") }
        // leaving releases every player the screen made
        shown.pause().stop().destroy()
        // Every playback thread started since the snapshot must be gone once the activity is
        // destroyed.
        waitFor("the released players") { (playing() - before).isEmpty() }
    }
}
