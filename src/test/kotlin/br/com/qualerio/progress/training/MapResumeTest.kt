/*
 * These tests cover the summary screen opened by the "audio_training_map" route. summary() adds
 * the extras every case shares to the test's bundle, routes from a home activity, builds
 * MapResumeActivity from the started intent, and returns only once the exercise name has loaded.
 * An empty bundle gives an indoor session with no map. run() adds a distance, three coordinates
 * and an average speed, which bring in the tile requests and the publish question on save.
 * opensThePlanAndTheFeedbackChat checks the two activities a finished save starts.
 */
package br.com.qualerio.progress.training

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.Coordinate
import br.com.qualerio.progress.presentation.activity.audio_training.MapResumeActivity
import br.com.qualerio.progress.presentation.router.Router
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import com.afollestad.materialdialogs.list.getRecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The summary that a finished run or stopwatch opens, with the extras AudioTrainingActivity gives it. */
@Config(qualifiers = "w411dp-h891dp")
class MapResumeTest : AppTest() {

    private fun summary(extras: Bundle): ActivityController<MapResumeActivity> {
        val home = open<Activity>()
        // apply fills the caller's own bundle, so the test's extras and the shared ones travel in
        // one intent.
        Router.route(home, "audio_training_map", extras.apply {
            // 125 000 ms is 2 min 5 s. It is shown as "00:02:05", and the saved log records 2
            // minutes.
            putLong("audioDurationExtras", 125_000)
            putString("audioExerciseIdExtras", "ex-run")
            putString("audioPointsExtras", "+16 pts")
        })
        // Robolectric only records the routed intent. Building the activity from
        // nextStartedActivity and calling setup() brings it to resumed.
        val screen = Robolectric.buildActivity(MapResumeActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        // the screen's presenter takes no save while the exercise is still loading
        waitFor("the exercise name") { screen.get().findViewById<TextView>(R.id.textShareExercise).text == "Running" }
        return screen
    }

    /**
     * roundedCornerButton is the button these tests press to save the session.
     */
    private fun MapResumeActivity.save() = findViewById<View>(R.id.roundedCornerButton).performClick()

    private fun MapResumeActivity.opensThePlanAndTheFeedbackChat() {
        // One queued activity is enough to wait for. By then both intents are expected, with the
        // feedback one, carrying initState "state_feedback_start", started last.
        waitFor("the plan") { shadowOf(this).peekNextStartedActivity() != null }
        // the newest first
        assertEquals("state_feedback_start", shadowOf(this).nextStartedActivity.getStringExtra("initState"))
        assertTrue(shadowOf(this).nextStartedActivity.component!!.className.endsWith("MainActivity"))
    }

    @Test
    fun savesAnIndoorSessionThenOpensThePlanAndTheFeedbackChat() {
        login()
        val screen = summary(Bundle()).get()
        // Passing the screen's texts as the message shows everything on screen when the check
        // fails.
        assertTrue(texts(screen).toString(), texts(screen).containsAll(listOf("00:02:05", "+16 pts")))
        screen.save()
        waitFor("the log") { shadowOf(screen).peekNextStartedActivity() != null }
        // single() fails if the save posted no log or more than one.
        val log = backend.logs.single()
        // The 125 s duration becomes 2 minutes. An indoor session without locations is logged with
        // source "app".
        assertEquals(listOf("Running", 2, "app"), listOf(log.exercise, log.minutes, log.source))
        screen.opensThePlanAndTheFeedbackChat()
    }

    @Test
    fun aPhotoTakenWhileTheScreenWasRecreatedIsCropped() {
        login()
        // CAMERA is granted up front so that choosing the second option (adapter position 1) in
        // the photo dialog can start its activity for result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val shown = summary(Bundle())
        shown.get().findViewById<View>(R.id.buttonAddPhotoAudioTraining).performClick()
        // 200 ms lets the photo dialog show before its list is read.
        settle(millis = 200)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(22222, shadowOf(shown.get()).nextStartedActivityForResult.requestCode)
        // recreate() destroys and rebuilds the activity, so the result below reaches a new
        // instance. That new instance must still start the next activity for result, with request
        // code 69.
        val screen = shown.recreate().get()
        shadowOf(screen).callOnActivityResult(22222, Activity.RESULT_OK, null)
        assertEquals(69, shadowOf(screen).nextStartedActivityForResult?.requestCode)
    }

    /**
     * 1250 metres, three coordinates and an average speed of 7.26 are the extras that make the
     * summary a run.
     */
    private fun run() = Bundle().apply {
        putInt("audioDistanceExtras", 1250)
        putSerializable("audioLocationsExtras", arrayListOf(Coordinate(-23.55, -46.63), Coordinate(-23.549, -46.63), Coordinate(-23.548, -46.631)))
        putFloat("averageSpeedExtras", 7.26f)
    }

    @Test
    fun aRunShowsItsRouteAndPublishesTheMapImage() {
        login()
        val screen = summary(run()).get()
        // Waits until at least one tile was requested and no dialog is showing, so the map has
        // loaded before the texts are read.
        waitFor("the map's tiles") { backend.tileRequests.isNotEmpty() && ShadowDialog.getLatestDialog()?.isShowing != true }
        // Every tile path must be three numeric segments followed by .png.
        assertTrue(backend.tileRequests.all { Regex("/\\d+/\\d+/\\d+\\.png").matches(it) })
        val shown = texts(screen)
        // speed_mask is filled with "7.3", the 7.26 average rounded to one decimal.
        assertTrue(shown.toString(), shown.containsAll(listOf(screen.getString(R.string.speed_mask, "7.3"), "00:02:05")))
        // 1250 m is shown in kilometres, starting "1.25" or "1,25" depending on the locale's
        // decimal separator.
        assertTrue(shown.toString(), shown.any { it.startsWith("1.25") || it.startsWith("1,25") })

        screen.save()
        // The publish question is told apart from other dialogs by its public_str text.
        waitFor("the publish question") { ShadowDialog.getLatestDialog()?.isShowing == true && texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(screen.getString(R.string.public_str)) }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("the share popup") { screen.findViewById<View>(R.id.layoutRootPopupMapsInclude).visibility == View.VISIBLE }
        val log = backend.logs.single()
        // A session with locations is logged with source "gps", again with 125 s counted as 2
        // minutes.
        assertEquals("gps" to 2, log.source to log.minutes)
        // The published post's image name ends with the saved log's id plus .png, tying the map
        // image to that log.
        assertTrue(backend.posts.last().image!!.endsWith("${log.id}.png"))

        screen.findViewById<View>(R.id.buttonShareMapsPopup).performClick()
        waitFor("the share") { shadowOf(screen).peekNextStartedActivity() != null }
        val share = shadowOf(screen).nextStartedActivity
        // Sharing starts an ACTION_SEND of type image/png whose EXTRA_STREAM is a FileProvider
        // uri.
        assertEquals(Intent.ACTION_SEND to "image/png", share.action to share.type)
        val image = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("br.com.qualerio.progress.fileprovider", image.authority)
        // Reading more than 100 bytes through the content resolver shows the uri resolves to a
        // real image file.
        assertTrue(screen.contentResolver.openInputStream(image)!!.use { it.readBytes() }.size > 100)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutAddPhotoAudioTraining).visibility)

        // Closing the share popup moves on to the plan and the feedback chat.
        screen.findViewById<View>(R.id.imagePopupMapsClose).performClick()
        screen.opensThePlanAndTheFeedbackChat()
    }

    @Test
    fun mapTilesThatFailToDownloadShowTheError() {
        login()
        // run() is needed here, since only a session with a route requests tiles.
        backend.failures["GET /tiles"] = 503
        summary(run())
        // The ?.run { ... } == true form keeps the condition false while no dialog exists yet.
        waitFor("the error") { ShadowDialog.getLatestDialog()?.run { isShowing && "Unfortunately something went wrong." in texts(window!!.decorView) } == true }
    }

    @Test
    fun aFailedUploadLetsTheUserSaveAgain() {
        login()
        // Every log upload fails with 500.
        backend.failures["POST /log"] = 500
        val screen = summary(run()).get()
        // A null dialog makes this condition false, so it waits until a dialog has appeared and
        // been dismissed.
        waitFor("the map") { ShadowDialog.getLatestDialog()?.isShowing == false }
        screen.save()
        waitFor("the publish question") { ShadowDialog.getLatestDialog()?.isShowing == true && texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(screen.getString(R.string.public_str)) }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.NEGATIVE).performClick()
        waitFor("the error") { ShadowDialog.getLatestDialog()?.run { isShowing && "Unfortunately something went wrong." in texts(window!!.decorView) } == true }
        // After the failure the save button stays enabled, so the user can try again.
        assertTrue(screen.findViewById<View>(R.id.roundedCornerButton).isEnabled)
    }
}
