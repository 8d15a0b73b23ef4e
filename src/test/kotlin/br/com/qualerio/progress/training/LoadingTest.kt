/*
 * Every test here calls login first, then routes from a home activity to LoadingActivity through
 * loading(). It waits for the Start button or an error dialog, then checks what the screen shows,
 * what the backend received and which activity the screen starts next. preview() carries that path
 * one step further: it taps the first list row and builds PreviewExerciseActivity from the intent
 * that was started. plays() then waits for that activity's player. Dialog checks go through
 * dialog(), so it is only called after a dialog has appeared.
 */
package br.com.qualerio.progress.training

import android.app.Activity
import android.view.View
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.presentation.activity.loading.LoadingActivity
import br.com.qualerio.progress.presentation.activity.training.TrainingActivity
import br.com.qualerio.progress.presentation.router.Router
import androidx.recyclerview.widget.RecyclerView
import br.com.qualerio.progress.presentation.activity.loading.PreviewExerciseActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** On a phone-sized screen, where the exercise list fits under the header. */
@Config(qualifiers = "w411dp-h891dp")
class LoadingTest : AppTest() {

    /**
     * Opens a home activity, lets the Router start whatever the route names, and casts the next
     * activity to LoadingActivity. A route that leads elsewhere therefore fails here with a
     * ClassCastException instead of in the test body.
     */
    private fun loading(route: String): LoadingActivity {
        val home = open<Activity>()
        Router.route(home, route)
        return next(home) as LoadingActivity
    }

    @Test
    fun downloadsTheMediaAndStartsTheVideoWorkout() {
        login()
        val screen = loading("loadingWorkout/t-start/w1")
        val start = screen.findViewById<View>(R.id.buttonInitTraining)
        // The condition requires both a visible Start button and a row's text. The assertions
        // below then read a filled list instead of racing the download.
        waitFor("the download and the list") { start.visibility == View.VISIBLE && texts(screen).contains("Push-ups") }
        assertTrue(texts(screen).containsAll(listOf("Full body 1", "Squats", "40 seconds", "Rest")))
        val cache = WorkoutApplication.getContext().cacheDir
        // Each exercise clip is expected in the app cache dir under its plain file name. The next
        // check ties squat.mp4 to a request for the backend's /media path.
        assertTrue(listOf("squat.mp4", "pushup.mp4", "plank.mp4").all { File(cache, it).exists() })
        assertTrue(backend.requests.any { it.path == "/media/squat.mp4" })

        // Start hands off to TrainingActivity and finishes the loading screen, so the workout does
        // not sit on top of it.
        start.performClick()
        val training = shadowOf(screen).nextStartedActivity
        assertEquals(TrainingActivity::class.java.name, training.component!!.className)
        assertTrue(screen.isFinishing)
    }

    /**
     * This test overrides the class size with a 320x470 dp screen and native graphics, so views
     * are measured in real pixels for the position checks.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun onTheDefaultPhoneTheReadyListAndStartFitOnScreen() {
        login()
        val screen = loading("loadingWorkout/t-strong/w1")
        val start = screen.findViewById<View>(R.id.buttonInitTraining)
        waitFor("the download") { start.visibility == View.VISIBLE }
        // Settling for a second after Start appears lets the layout pass run before any position
        // is read.
        settle(seconds = 1)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerTrainingPlan)
        // getLocationInWindow fills [x, y], and index 1 is Start's top edge. For example, a top of
        // 700 px with a height of 120 px passes on a decor view 820 px high (700 + 120 <= 820).
        val top = IntArray(2).also { start.getLocationInWindow(it) }[1]
        assertTrue("Start is ${start.height} px high at $top", start.height > 0 && top + start.height <= screen.window.decorView.height)
        // getChildAt(0) is null when the RecyclerView laid out no rows; the assertion then reports
        // "the first row is at null".
        val row = list.getChildAt(0)?.let { IntArray(2).also(it::getLocationInWindow)[1] }
        assertTrue("the first row is at $row", row != null && row < top)
    }

    /**
     * A missing latest dialog, or one of another type, fails this cast.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /**
     * Waits for the named exercise and a visible Start, taps the row at adapter position 0, and
     * builds the preview from the intent the loading screen started. setup() runs create, start
     * and resume, and the preview must then show the exercise name.
     */
    private fun preview(route: String, exercise: String): ActivityController<PreviewExerciseActivity> {
        val screen = loading(route)
        waitFor("the list") { texts(screen).contains(exercise) && screen.findViewById<View>(R.id.buttonInitTraining).visibility == View.VISIBLE }
        screen.findViewById<RecyclerView>(R.id.recyclerTrainingPlan).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return Robolectric.buildActivity(PreviewExerciseActivity::class.java, shadowOf(screen).nextStartedActivity).setup()
            .also { assertTrue(texts(it.get()).contains(exercise)) }
    }

    /**
     * Returns the PlayerView's player only after it reaches STATE_READY and reports no playback
     * error.
     */
    private fun PreviewExerciseActivity.plays() = findViewById<PlayerView>(R.id.videoViewPreview).also { video ->
        waitFor("the video") { video.player?.playbackState == Player.STATE_READY }
        assertEquals(null, video.player!!.playerError)
    }.player!!

    @Test
    fun aTappedExerciseLoopsItsVideoUntilTappedAway() {
        login()
        // downloaded: from its file; streamed: from the server
        val streamed = preview("loadingWorkout/t-yoga/w1", "Yoga").get()
        streamed.plays()
        // Tapping the preview's root closes it, as the end of this test checks for the second
        // preview.
        streamed.findViewById<View>(R.id.layoutPreviewRoot).performClick()
        val shown = preview("loadingWorkout/t-start/w1", "Squats")
        val preview = shown.get()
        val player = preview.plays()
        // REPEAT_MODE_ALL is what loops the clip, and playWhenReady true means it plays without a
        // further tap.
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
        assertTrue(player.playWhenReady)
        // in the background it holds still, and plays on when back
        shown.pause().stop()
        assertFalse(player.playWhenReady)
        shown.start().resume()
        assertTrue(player.playWhenReady)

        preview.findViewById<View>(R.id.layoutPreviewRoot).performClick()
        waitFor("the preview to close") { preview.isFinishing }
    }

    @Test
    fun aWorkoutOfAnUnknownTypeIsFetchedOnceAndShowsTheError() {
        login()
        val screen = loading("loadingWorkout/t-custom/w1")
        waitFor("the error") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Settling for a second after the dialog gives any repeated fetch time to reach the
        // backend, so the count of exactly one workout request is meaningful.
        settle(seconds = 1)
        assertEquals(1, backend.requests.count { it.path == "/training/t-custom/w1" })
        // The negative button of the error dialog closes the loading screen.
        dialog().getActionButton(WhichButton.NEGATIVE).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun pendingTermsAreAcceptedBeforeTheRandomWorkoutStarts() {
        // login() yields the signed-in user. Its pendingTos flag is set before routing so that
        // Start shows the terms dialog. The same object is polled at the end to see the flag
        // cleared after acceptance.
        val me = login().apply { pendingTos = true }
        val screen = loading("random/1")
        val start = screen.findViewById<View>(R.id.buttonInitTraining)
        waitFor("the download") { start.visibility == View.VISIBLE }
        start.performClick()
        waitFor("the terms") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts(dialog().window!!.decorView).any { it.contains("Train within your limits") })
        // While terms are pending, Start alone must not leave the screen; only the dialog's
        // positive button starts TrainingActivity.
        assertFalse(screen.isFinishing)
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(TrainingActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        waitFor("the accepted terms") { !me.pendingTos }
    }

    @Test
    fun serverAndDownloadFailuresOfferARetry() {
        login()
        // With both failures set, the workout fetch fails first with 500, so the media 404 only
        // comes into play after the first retry.
        backend.failures["GET /training/t-start/w1"] = 500
        backend.failures["GET /media/squat.mp4"] = 404
        val screen = loading("loadingWorkout/t-start/w1")
        waitFor("the error") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Removing just the workout failure lets the retry load the workout and then hit the media
        // 404, which shows the download_error text.
        backend.failures.remove("GET /training/t-start/w1")
        dialog().getActionButton(WhichButton.POSITIVE).performClick()

        waitFor("the download error") { texts(dialog().window!!.decorView).contains(screen.getString(R.string.download_error)) }
        // Clearing every failure lets the second retry download squat.mp4 into the cache and
        // reveal Start.
        backend.failures.clear()
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        val start = screen.findViewById<View>(R.id.buttonInitTraining)
        waitFor("the retried download") { start.visibility == View.VISIBLE }
        assertTrue(File(WorkoutApplication.getContext().cacheDir, "squat.mp4").exists())
    }
}
