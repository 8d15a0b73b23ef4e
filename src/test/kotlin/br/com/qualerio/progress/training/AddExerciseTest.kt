/*
 * Drives the add-exercise screen through Router routes whose segments carry the exercise id and,
 * optionally, a starting duration in minutes. The tests step the duration with the plus and minus
 * cards, log it with the main button, and read the result from backend.logs and from the
 * activities the screen starts next. A photo can come from the gallery or the camera; either way
 * it passes through a crop activity, and with a photo the log first asks whether to publish. A
 * failed log call must leave the button enabled and start nothing.
 */
package br.com.qualerio.progress.training

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.activity.add_exercise.AddExerciseActivity
import br.com.qualerio.progress.presentation.router.Router
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class AddExerciseTest : AppTest() {

    private fun addExercise(route: String): AddExerciseActivity {
        val home = open<Activity>()
        Router.route(home, route)
        val screen = next(home) as AddExerciseActivity
        // Waits until the exercise name shows, meaning the exercise has loaded, before any tap is
        // made.
        waitFor("the exercise") { texts(screen).contains("Squats") }
        return screen
    }

    /**
     * An extension, so that taps read as screen.click(id).
     */
    private fun AddExerciseActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun logsAnExerciseThenOpensThePlanAndTheFeedbackChat() {
        login()
        // The route starts the duration at 20; plus five gives 25 and minus one gives 24.
        val screen = addExercise("log/ex-squat/20")
        screen.click(R.id.cardViewAddExercisePlus5)
        screen.click(R.id.cardViewAddExerciseMinus)
        assertEquals("24", screen.findViewById<TextView>(R.id.textViewAddExerciseTime).text.toString())

        screen.click(R.id.roundedCornerButton)
        // the button stops at once, so a second tap can't log it twice
        assertFalse(screen.findViewById<View>(R.id.roundedCornerButton).isEnabled)
        // peek leaves the intent queued, so the nextStartedActivity calls below can still read it.
        waitFor("the log") { shadowOf(screen).peekNextStartedActivity() != null }
        val log = backend.logs.single()
        assertEquals("Squats" to 24, log.exercise to log.minutes)
        // Two started intents are read in turn: one carries the feedback-start state and the other
        // opens MainActivity.
        assertEquals("state_feedback_start", shadowOf(screen).nextStartedActivity.getStringExtra("initState"))
        assertTrue(shadowOf(screen).nextStartedActivity.component!!.className.endsWith("MainActivity"))
    }

    @Test
    fun durationStepsStopAtOneMinuteAndAFailedLogKeepsTheScreen() {
        login()
        // With no duration segment the screen starts at 10.
        val screen = addExercise("log/ex-squat")
        val time = screen.findViewById<TextView>(R.id.textViewAddExerciseTime)
        assertEquals("10", time.text.toString())
        screen.click(R.id.cardViewAddExerciseMinus5)
        // The first minus-five goes from 10 to 5. This second one is refused because 0 would be
        // below the one-minute floor, so the value stays at 5.
        screen.click(R.id.cardViewAddExerciseMinus5)
        assertEquals("5", time.text.toString())
        // Minus one four times goes 5, 4, 3, 2, 1; the fifth press is refused at 1.
        repeat(5) { screen.click(R.id.cardViewAddExerciseMinus) }
        assertEquals("1", time.text.toString())

        // Makes POST /log answer 500, so the log call fails.
        backend.failures["POST /log"] = 500
        screen.click(R.id.roundedCornerButton)
        waitFor("the failed call") { backend.requests.any { it.path == "/log" } }
        // Settles after the failed call so the screen has handled the failure before the checks.
        settle(1)
        assertTrue(screen.findViewById<View>(R.id.roundedCornerButton).isEnabled)
        assertNull(shadowOf(screen).nextStartedActivity)
        assertTrue(backend.logs.isEmpty())
    }

    @Test
    fun aGalleryPhotoIsCroppedAndPublishedWithTheLog() {
        login()
        val screen = addExercise("add_exercise/ex-squat/30")
        screen.click(R.id.buttonAddPhotoAudioTraining)
        settle(millis = 200)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val gallery = shadowOf(screen).nextStartedActivityForResult.intent
        val picked = File(screen.cacheDir, "picked.png")
        // A real 40×30 PNG is written to the cache, so the returned URI points at an image the
        // screen can read.
        picked.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val crop = next(screen)
        // The crop activity's own result code and intent are fed back to the screen, as the system
        // would do on return.
        shadowOf(screen).receiveResult(crop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.imagePhotoAudioTraining).visibility)

        screen.click(R.id.roundedCornerButton)
        val publish = screen.getString(R.string.public_str)
        // With a photo attached, the main button first asks about publishing; the test waits until
        // the dialog shows the public text.
        waitFor("the publish question") { ShadowDialog.getLatestDialog().let { it.isShowing && texts(it.window!!.decorView).contains(publish) } }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("the share popup") { screen.findViewById<View>(R.id.layoutRootPopupMapsInclude).visibility == View.VISIBLE }
        val log = backend.logs.single()
        assertEquals("Squats" to 30, log.exercise to log.minutes)
        // The posted image name ends with the log's id, which ties the post to the log entry.
        assertTrue(backend.posts.last().image!!.endsWith("${log.id}.png"))

        // Closing the share popup moves on to the feedback chat.
        screen.findViewById<View>(R.id.imagePopupMapsClose).performClick()
        assertEquals("state_feedback_start", shadowOf(screen).nextStartedActivity.getStringExtra("initState"))
    }

    @Test
    fun aCameraPhotoIsCroppedWhenTheScreenWasRecreatedMeanwhile() {
        login()
        // Granting the camera permission lets the camera item start a capture instead of asking
        // for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The activity is built directly with an exerciseId extra instead of through a route, so
        // that its controller can recreate it.
        val controller = Robolectric.buildActivity(AddExerciseActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), AddExerciseActivity::class.java).putExtra("exerciseId", "ex-squat")).setup()
        controller.get().click(R.id.buttonAddPhotoAudioTraining)
        settle(millis = 200)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(controller.get()).nextStartedActivityForResult.intent.action)
        // the screen is recreated while the camera app is in front
        val screen = controller.recreate().get()
        // The result arrives with no data intent, and the recreated screen must still start the
        // crop activity.
        shadowOf(screen).callOnActivityResult(22222, Activity.RESULT_OK, null)
        // orEmpty turns a missing component into a failed assertion instead of a null-pointer
        // error.
        assertTrue(shadowOf(screen).nextStartedActivity.component?.className.orEmpty().contains("UCrop"))
    }
}
