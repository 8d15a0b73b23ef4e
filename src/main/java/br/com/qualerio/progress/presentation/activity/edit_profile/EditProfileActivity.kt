/*
 * An Android screen that shows the signed-in user's stored profile and lets each field be changed
 * through a dialog. onCreate fills the views from AuthPreferences and attaches a click listener
 * per row; confirming a dialog sends the new value through the injected FeedPresenter. The success
 * callbacks only log an analytics event and close the dialog; the shown values are redrawn only
 * when a ProfileUpdateEvent arrives in onEvent. Changing the photo takes several steps: a gallery
 * or camera pick, onActivityResult, a crop, then an upload. The file path is kept in
 * pathPhotoManager between those steps and is saved across activity recreation.
 */
package br.com.qualerio.progress.presentation.activity.edit_profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.text.InputType
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.events.ProfileUpdateEvent
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.base.setupToolbar
import br.com.qualerio.progress.presentation.presenters.FeedPresenter
import br.com.qualerio.progress.util.PhotoManagerUtil
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import br.com.qualerio.progress.util.extensions.extractGender
import br.com.qualerio.progress.util.extensions.load
import br.com.qualerio.progress.util.valuespicker.showDateSpinner
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.setActionButtonEnabled
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItems
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.yalantis.ucrop.UCrop
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.util.Calendar
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Profile edit screen; it registers with the default EventBus in onCreate and unregisters in
 * onDestroy, so ProfileUpdateEvent reaches it only while it exists.
 */
class EditProfileActivity : BaseActivity() {

    /**
     * Set by the inject call in onCreate; every use sits inside a click listener, dialog or
     * activity result callback, all of which run after injection.
     */
    @Inject
    lateinit var presenter: FeedPresenter

    /**
     * Absolute path of the image file being captured, cropped and uploaded. It stays null until
     * the user picks the camera or a gallery image, or until it is restored from saved state under
     * the "PHOTO" key.
     */
    private var pathPhotoManager: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // restore the photo path kept across recreation (e.g. while the camera is open)
        pathPhotoManager = savedInstanceState?.getString("PHOTO")

        // Called before setContentView so the setting is already in place when the layout below is
        // inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setContentView(R.layout.activity_edit_profile)
        // Injection happens before any listener is attached, so a tap can never reach an
        // uninitialised presenter.
        WorkoutApplication.component.inject(this)

        // With no stored profile the text views keep their layout defaults, but the listeners
        // below are still attached and prefill their dialogs from whatever text is shown.
        AuthPreferences.getProfile()?.let { profile ->

            findViewById<TextView>(R.id.textViewLoggedAs)
                    .text = resources.getString(R.string.logged_as, profile.email)

            findViewById<TextView>(R.id.textViewEditName)
                    .text = profile.name

            findViewById<TextView>(R.id.textViewEditInsta)
                    .text = profile.instagram

            // The height dialog builds its prefill by removing " cm" from this rendered text, so
            // the format of height_mask decides what the user sees to edit.
            findViewById<TextView>(R.id.textViewEditHeight)
                    .text = getString(R.string.height_mask, profile.height.toString())

            // Both weight dialogs build their prefill by removing " kg" from the text rendered
            // here and below.
            findViewById<TextView>(R.id.textViewEditTargetWeight)
                    .text = getString(R.string.weight_mask, profile.weightGoal.toString())

            findViewById<TextView>(R.id.textViewIdealWeight)
                    .text = getString(R.string.ideal_weight_mask, profile.idealWeightMin.toString(),
                    profile.idealWeightMax.toString())

            findViewById<TextView>(R.id.textViewEditWeight)
                    .text = getString(R.string.weight_mask, profile.weight.toString())

            findViewById<TextView>(R.id.textViewEditGender)
                    .text = profile.gender.extractGender()

            findViewById<TextView>(R.id.textViewEditBirthDate)
                    .text = profile.birthdate

            findViewById<TextView>(R.id.textViewAge)
                    .text = profile.age.toString()

            findViewById<CircleImageView>(R.id.imageAvatar)
                    .load(profile.imageUrl)
        }

        setupToolbar(R.string.edit_profile)

        findViewById<LinearLayout>(R.id.editPhotoLayout).setOnClickListener {
            showPhotoBottomSheet()
        }

        // The prefill is read from the displayed text when the row is tapped, while the value sent
        // is whatever is in the input field when OK is pressed.
        findViewById<LinearLayout>(R.id.editNameLayout).setOnClickListener {

            val name = findViewById<TextView>(R.id.textViewEditName).text.toString()

            SafeMaterialDialog(this)?.apply {

                title(R.string.change_name)
                cancelable(false)
                // With waitForPositiveButton false, this callback runs on each text change and
                // turns the OK button on only while the field is non-empty, so a blank name cannot
                // be submitted.
                input(prefill = name, inputType = InputType.TYPE_CLASS_TEXT, waitForPositiveButton = false) { dialog1, _ ->
                    val hasText = dialog1.getInputField().text.isNotEmpty()
                    dialog1.setActionButtonEnabled(WhichButton.POSITIVE, hasText)
                }

                // The dialog is dismissed in both the success and the error callback. Because it
                // is not cancelable, only OK or Cancel can close it.
                positiveButton(R.string.ok) { dialog ->
                    presenter.postProfileName(name = dialog.getInputField().text.toString(), onSuccess =  {
                        Analytics.customEvent("name_changed")
                        dialog.dismiss()
                    }, onError = { error ->
                        dialog.dismiss()
                        handleRequestError(error, this@EditProfileActivity)
                    })
                }

                negativeButton(R.string.cancel)

                show()
            }
        }


        findViewById<LinearLayout>(R.id.editInstaLayout).setOnClickListener {

            val instagram = findViewById<TextView>(R.id.textViewEditInsta).text.toString()

            SafeMaterialDialog(this)?.apply {
                title(R.string.change_instagram_perfil)
                cancelable(false)
                // An empty handle is prefilled as "@" so the user starts typing after the prefix.
                // The OK button is still enabled whenever the field holds any text, including just
                // "@".
                input(prefill = if (instagram.isNotEmpty()) instagram else "@", inputType = InputType.TYPE_CLASS_TEXT, waitForPositiveButton = false) { dialog1, _ ->
                    val hasText = dialog1.getInputField().text.isNotEmpty()
                    dialog1.setActionButtonEnabled(WhichButton.POSITIVE, hasText)
                }

                positiveButton(R.string.ok) { dialog ->
                    presenter.postInstaName(name = dialog.getInputField().text.toString(), onSuccess =  {
                        Analytics.customEvent("insta_name_changed")
                        dialog.dismiss()
                    }, onError = { error ->
                        dialog.dismiss()
                        handleRequestError(error, this@EditProfileActivity)
                    })
                }

                negativeButton(R.string.cancel)

                show()
            }
        }

        findViewById<LinearLayout>(R.id.editHeightLayout).setOnClickListener {

            // Example: the displayed text "175 cm" becomes the prefill "175".
            val height = findViewById<TextView>(R.id.textViewEditHeight).text.toString().replace(" cm", "")

            SafeMaterialDialog(this)?.apply {
                title(R.string.change_height)
                cancelable(false)
                // TYPE_CLASS_NUMBER gives a digits-only keyboard. Together with the non-empty
                // check, this is what the toInt call in the OK handler relies on.
                input(prefill = height, inputType = InputType.TYPE_CLASS_NUMBER, waitForPositiveButton = false) { dialog, _ ->
                    val hasText = dialog.getInputField().text.isNotEmpty()
                    dialog.setActionButtonEnabled(WhichButton.POSITIVE, hasText)
                }

                positiveButton(R.string.ok) { dialog ->
                    presenter.postProfileHeight(height = dialog.getInputField().text.toString().toInt(), onSuccess =  {
                        Analytics.customEvent("height_changed")
                        dialog.dismiss()
                    }, onError = { error ->
                        dialog.dismiss()
                        handleRequestError(error, this@EditProfileActivity)
                    })
                }

                negativeButton(R.string.cancel)

                show()
            }
        }

        findViewById<LinearLayout>(R.id.editWeightLayout).setOnClickListener {

            val weight = findViewById<TextView>(R.id.textViewEditWeight).text.toString().replace(" kg", "")

            SafeMaterialDialog(this)?.apply {
                title(R.string.change_weight)
                cancelable(false)
                input(prefill = weight,
                        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, waitForPositiveButton = false) { dialog, _ ->
                    val hasText = dialog.getInputField().text.isNotEmpty()
                    dialog.setActionButtonEnabled(WhichButton.POSITIVE, hasText)
                }

                positiveButton(R.string.ok) { dialog ->
                    presenter.postProfileWeight(weight = dialog.getInputField().text.toString().replace(',', '.').toFloatOrNull() ?: return@positiveButton, onSuccess =  {
                        Analytics.customEvent("weight_changed")
                        dialog.dismiss()
                    }, onError = { error ->
                        dialog.dismiss()
                        handleRequestError(error, this@EditProfileActivity)
                    })
                }

                negativeButton(R.string.cancel)

                show()
            }
        }

        findViewById<LinearLayout>(R.id.editTargetWeightLayout).setOnClickListener {

            val targetWeight = findViewById<TextView>(R.id.textViewEditTargetWeight).text.toString().replace(" kg", "")

            SafeMaterialDialog(this)?.apply {
                title(R.string.change_target_weight)
                cancelable(false)
                input(prefill = targetWeight,
                        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, waitForPositiveButton = false) { dialog, _ ->
                    val hasText = dialog.getInputField().text.isNotEmpty()
                    dialog.setActionButtonEnabled(WhichButton.POSITIVE, hasText)
                }

                positiveButton(R.string.ok) { dialog ->
                    presenter.postProfileTargetWeight(weight = dialog.getInputField().text.toString().replace(',', '.').toFloatOrNull() ?: return@positiveButton, onSuccess =  {
                        Analytics.customEvent("target_weight_changed")
                        dialog.dismiss()
                    }, onError = { error ->
                        dialog.dismiss()
                        handleRequestError(error, this@EditProfileActivity)
                    })
                }

                negativeButton(R.string.cancel)

                show()
            }
        }

        findViewById<LinearLayout>(R.id.editBirthDateLayout).setOnClickListener {
            val text = findViewById<TextView>(R.id.textViewEditBirthDate).text

            // users must be at least 16 years old
            val cal = Calendar.getInstance()
            // maxDate caps the spinner at today's date minus 16 years, so later birth dates
            // cannot be picked.
            cal.add(Calendar.YEAR, -16)

            // The currently displayed birth date seeds the spinner. The callback receives the
            // chosen date and a nullable dialog, which is dismissed on both success and error.
            showDateSpinner(activity = this,
                    initialDate = text.toString(),
                    maxDate = cal.timeInMillis) { date, d ->
                presenter.postProfileBirthdate(birthdate = date, onSuccess =  {
                    d?.let {
                        d.dismiss()
                    }

                    Analytics.customEvent("birthdate_changed")
                }, onError = { error ->
                    d?.let {
                        d.dismiss()
                    }
                    handleRequestError(error, this@EditProfileActivity)
                })
            }
        }

        findViewById<LinearLayout>(R.id.editGenderLayout).setOnClickListener {

            val text = findViewById<TextView>(R.id.textViewEditGender)

            // Index 0 is the default. Index 1 is chosen only when the displayed text equals the
            // female string, so this relies on gender_list listing the female entry second.
            var selectedGender = 0

            if (text.text == getString(R.string.female)) {
                selectedGender = 1
            }

            SafeMaterialDialog(this)?.apply {

                title(R.string.change_gender)

                // With waitForPositiveButton true, this runs only when OK is pressed. Index 1 is
                // sent as "female" and any other index as "male", the same ordering used for the
                // initial selection.
                listItemsSingleChoice(R.array.gender_list, initialSelection = selectedGender, waitForPositiveButton = true) { dialog, index, _ ->

                    val gender = if (index == 1) {
                        "female"
                    } else {
                        "male"
                    }

                    presenter.postProfileGender(gender = gender, onSuccess =  {
                        Analytics.customEvent("gender_changed")
                        dialog.dismiss()
                    }, onError = { error ->
                        dialog.dismiss()
                        handleRequestError(error, this@EditProfileActivity)
                    })
                }

                positiveButton(R.string.ok)
                negativeButton(R.string.cancel)

                show()
            }
        }

        // Registration comes last in onCreate, after every view and listener is set up, so an
        // event handled by onEvent finds the views already in place.
        EventBus.getDefault().register(this)
    }

    /**
     * Delivered on the main thread so the views can be written directly. The formatting here
     * repeats onCreate's, and the two must change together, or the displayed values will differ
     * depending on whether they came from preferences or from an event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ProfileUpdateEvent) {

        findViewById<CircleImageView>(R.id.imageAvatar)
                .load(event.profile.imageUrl)

        findViewById<TextView>(R.id.textViewEditName)
                .text = event.profile.name

        findViewById<TextView>(R.id.textViewEditInsta)
                .text = event.profile.instagram

        findViewById<TextView>(R.id.textViewEditHeight)
                .text = getString(R.string.height_mask, event.profile.height.toString())

        findViewById<TextView>(R.id.textViewEditTargetWeight)
                .text = getString(R.string.weight_mask, event.profile.weightGoal.toString())

        findViewById<TextView>(R.id.textViewIdealWeight)
                .text = getString(R.string.ideal_weight_mask, event.profile.idealWeightMin.toString(),
                event.profile.idealWeightMax.toString())

        findViewById<TextView>(R.id.textViewEditWeight)
                .text = getString(R.string.weight_mask, event.profile.weight.toString())

        findViewById<TextView>(R.id.textViewEditGender)
                .text = event.profile.gender.extractGender()

        findViewById<TextView>(R.id.textViewEditBirthDate)
                .text = event.profile.birthdate

        findViewById<TextView>(R.id.textViewAge)
                .text = event.profile.age.toString()
    }

    /**
     * Calls finish() and then the default back handling.
     */
    override fun onBackPressed() {
        finish()
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's home/up arrow is routed through the same back handling as the
                // hardware back button.
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun showPhotoBottomSheet() {

        SafeMaterialDialog(this)?.apply {

            title(R.string.change_photo)

            // Index 0 starts a gallery pick, whose file path is set later in onActivityResult.
            // Index 1 starts the camera, and the path it returns is kept so the capture can be
            // cropped once the result arrives.
            listItems(R.array.image_options_list) { _, index, _ ->
                if (index == 0) {
                    PhotoManagerUtil.getFromGallery(this@EditProfileActivity)
                } else if (index == 1) {
                    pathPhotoManager = PhotoManagerUtil.getFromCamera(this@EditProfileActivity)
                }
            }
        }?.show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written under the same "PHOTO" key that onCreate reads back.
        outState.putString("PHOTO", pathPhotoManager)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The stored path is replaced by the helper's return value on every permission result,
        // whatever the request code.
        pathPhotoManager = PhotoManagerUtil.handleRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed camera, gallery or crop result stops here, so nothing is cropped
        // or uploaded.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        // photo taken with the camera
        if (requestCode == PhotoManagerUtil.GET_FROM_CAMERA) {
            pathPhotoManager?.let {
                // The same path is given for both path arguments, so the crop output is expected
                // at pathPhotoManager, which the REQUEST_CROP branch later uploads.
                PhotoManagerUtil.crop(this@EditProfileActivity, it, it, 300, 300, true, 1, 1)
            }
            // Returns so that the gallery and crop checks below are not evaluated for a camera
            // result.
            return
        }

        // photo picked from the gallery
        if (requestCode == PhotoManagerUtil.GET_FROM_GALLERY && data != null) {
            val uri = data.data
            try {
                // The picked content is read through a file descriptor, decoded to a bitmap and
                // written into a temporary file. This gives the crop and the upload a plain file
                // path. A null uri leaves the descriptor and bitmap null.
                val fd: ParcelFileDescriptor? = if (uri != null) {
                    WorkoutApplication.context.contentResolver
                            .openFileDescriptor(uri, "r")
                } else {
                    null
                }

                val fileDescriptor: FileDescriptor? = fd?.fileDescriptor

                val image: Bitmap? = BitmapFactory.decodeFileDescriptor(fileDescriptor)

                val temporaryFile = PhotoManagerUtil.createTemporaryImage()

                val filePath = temporaryFile.absolutePath

                // The path is stored before the crop is launched, because the crop result handler
                // reads it to build the upload file.
                pathPhotoManager = filePath

                PhotoManagerUtil.saveBitmapToFile(this@EditProfileActivity, image, temporaryFile)
                PhotoManagerUtil.crop(this@EditProfileActivity, filePath, filePath, 300, 300, true, 1, 1)

                // Closed only after the bitmap is saved and the crop is started. If an IOException
                // is thrown earlier, the catch block reports it instead.
                fd?.close()
            } catch (e: IOException) {
                handleRequestError(e, this@EditProfileActivity)
            }
        }

        // cropped photo ready to upload
        if (requestCode == UCrop.REQUEST_CROP) {

            // A "please wait" dialog stays up while the upload runs and is dismissed on both
            // outcomes.
            val confirmDialog = SafeMaterialDialog(this)?.apply {
                title(R.string.wait)
                message(R.string.updating_photo)
            }

            confirmDialog?.show()

            // The temporary image file is deleted only on success; on error it is left in place.
            presenter.postProfileImage(file = File(pathPhotoManager), onSuccess = {

                Analytics.customEvent("photo_changed")

                PhotoManagerUtil.deleteTemporaryImageFile(pathPhotoManager)

                confirmDialog?.dismiss()
            }, onError = { error ->
                confirmDialog?.dismiss()

                handleRequestError(error, this@EditProfileActivity)
            })
        }
    }

    override fun onDestroy() {
        // Releases the presenter and unregisters from the EventBus, undoing what onCreate set up,
        // before the default teardown runs.
        presenter.destroy()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

}
