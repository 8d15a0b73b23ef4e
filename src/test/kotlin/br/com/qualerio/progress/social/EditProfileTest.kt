/*
 * Opens the edit profile screen through the "edit_profile" route and edits each field through its
 * dialog. Text fields use a MaterialDialog input, gender is a list followed by a confirm, and
 * birthdate uses a date picker. The photo field offers Gallery or Camera, and the chosen image
 * goes through a crop screen before it is uploaded to /profile/avatar. Saved values are checked on
 * screen and on the user returned by login(), whose fields follow what was saved, and request
 * bodies are checked where the format matters. A failed save shows an error dialog and leaves the
 * old name in place.
 */
package br.com.qualerio.progress.social

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

class EditProfileTest : AppTest() {

    /**
     * Reads a TextView's text as a String.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Opens the field's dialog, types [value] and confirms. */
    private fun Activity.type(layout: Int, value: String) {
        // The click opens the dialog, and the 200 ms settle lets it appear before it is looked up.
        findViewById<View>(layout).performClick()
        settle(millis = 200)
        val dialog = dialog() as MaterialDialog
        dialog.getInputField().setText(value)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
    }

    private fun Activity.choose(layout: Int, option: String) {
        findViewById<View>(layout).performClick()
        settle(millis = 200)
        // The option is picked by clicking the row that carries its label in the dialog's view
        // tree.
        dialog().window!!.decorView.row(option).performClick()
    }

    /**
     * Returns the body of the latest request to this exact path.
     */
    private fun body(path: String) = backend.requests.last { it.path == path }.body

    @Test
    fun eachFieldIsSavedAndShown() {
        val me = login()
        val screen = route("edit_profile")
        screen.type(R.id.editNameLayout, "Carla Souza")
        waitFor("the name") { screen.text(R.id.textViewEditName) == "Carla Souza" }
        assertEquals("Carla Souza", me.name)

        screen.type(R.id.editInstaLayout, "@carla.runs")
        // The @ is dropped on save, so "@carla.runs" is stored as carla.runs.
        waitFor("the instagram") { me.instagram == "carla.runs" }
        screen.type(R.id.editHeightLayout, "170")
        // Height is shown with " cm" and weight with " kg".
        waitFor("the height") { screen.text(R.id.textViewEditHeight) == "170 cm" }
        screen.type(R.id.editWeightLayout, "72.5")
        waitFor("the weight") { screen.text(R.id.textViewEditWeight) == "72.5 kg" }
        screen.type(R.id.editTargetWeightLayout, "68")
        // "68" is shown as 68.0 kg and sent as the number 68.0.
        waitFor("the goal") { screen.text(R.id.textViewEditTargetWeight) == "68.0 kg" }
        assertEquals("{\"weightGoal\":68.0}", body("/profile/weight_goal"))
        // a decimal comma is read as the point; a lone point is no weight and nothing is sent
        screen.type(R.id.editWeightLayout, "71,5")
        waitFor("the weight with a comma") { screen.text(R.id.textViewEditWeight) == "71.5 kg" }
        // A lone "." is not a weight.
        screen.type(R.id.editTargetWeightLayout, ".")
        settle(1)
        // There is still only the one weight_goal request made for 68.
        assertEquals(1, backend.requests.count { it.path == "/profile/weight_goal" })
        assertEquals("53.5 to 72.0 kg", screen.text(R.id.textViewIdealWeight))

        screen.choose(R.id.editGenderLayout, "Female")
        (dialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // The value is saved in lower case as female and shown as Female.
        waitFor("the gender") { me.gender == "female" }
        waitFor("the gender shown") { screen.text(R.id.textViewEditGender) == "Female" }

        screen.findViewById<View>(R.id.editBirthDateLayout).performClick()
        // DatePicker months start at zero, so 4 is May, which shows as 20/05/1990.
        dialog().findViewById<DatePicker>(R.id.date_picker).updateDate(1990, 4, 20)
        // The picker's own button row is hidden, and okBtn in the dialog confirms the date.
        assertEquals(View.GONE, dialog().findViewById<View>(R.id.buttonLayoutDatePicker).visibility)
        dialog().findViewById<View>(R.id.okBtn).performClick()
        waitFor("the birthdate") { screen.text(R.id.textViewEditBirthDate) == "20/05/1990" }
        // The birthdate is stored in the same day/month/year form that is shown.
        assertEquals("20/05/1990", me.birthdate)
    }

    /** The crop screen that [screen] started gives its result back; then the photo is uploaded. */
    private fun cropAndUpload(screen: Activity, uploads: Int) {
        // The crop screen is the next activity the profile screen started. Its result code and
        // intent are fed back as if it had just finished.
        val crop = next(screen)
        shadowOf(screen).receiveResult(crop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // uploads is the running total of avatar uploads, so the second call waits for 2.
        waitFor("the upload") { backend.requests.count { it.path == "/profile/avatar" } == uploads }
    }

    /**
     * Writes a 40 by 30 PNG; use closes the stream afterwards.
     */
    private fun image(out: java.io.OutputStream) = out.use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

    @Test
    fun avatarFromTheGalleryOrTheCameraIsCroppedAndUploaded() {
        val me = login()
        val app = RuntimeEnvironment.getApplication()
        val screen = route("edit_profile")
        screen.choose(R.id.editPhotoLayout, "Gallery")
        val pick = shadowOf(screen).nextStartedActivityForResult
        // Choosing Gallery starts a chooser for a result.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        // A real file is written so that the picked Uri can be read.
        val photo = File(app.cacheDir, "photo.png").also { image(it.outputStream()) }
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        cropAndUpload(screen, uploads = 1)
        waitFor("the new avatar") { me.imageUrl.contains("/media/avatar") }

        // Camera permission is granted first, so choosing Camera starts the capture directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        screen.choose(R.id.editPhotoLayout, "Camera")
        val capture = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The image is written to the EXTRA_OUTPUT Uri the app supplied, as a camera app would.
        image(app.contentResolver.openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!)
        // The capture returns no data intent, so the app must read its own output Uri.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null)
        cropAndUpload(screen, uploads = 2)

        // a picked item that can't be read shows the error
        screen.choose(R.id.editPhotoLayout, "Gallery")
        // This file is never created, so the picked Uri cannot be read.
        val gone = Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.png")))
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, gone)
        assertTrue("Unfortunately something went wrong." in dialogTexts())
    }

    @Test
    fun aFailedSaveShowsTheErrorAndKeepsTheValue() {
        val me = login()
        // Saving the name fails with 500.
        backend.failures["POST /profile/name"] = 500
        val screen = route("edit_profile")
        screen.type(R.id.editNameLayout, "Someone Else")
        waitFor("the error") { "Unfortunately something went wrong." in dialogTexts() }
        // The user keeps the name it had before the failed save.
        assertEquals("Carla", me.name)
        // The screen does not show the rejected name.
        assertTrue(screen.text(R.id.textViewEditName) != "Someone Else")
    }
}
