/*
 * Shows the results screen after a workout and logs the workout through the presenter. Distance,
 * duration, points, speed, route and exercise id come from intent extras, or from the saved
 * stopwatch context when there are no extras. The same values fill both the on-screen summary and
 * a share card. Logging attaches a screenshot of the route map when a route exists, otherwise a
 * picked and cropped photo if one is shown, otherwise nothing. Image posts first ask whether to
 * publish, then slide in a share popup. Leaving clears the stopwatch context, and pathPhotoManager
 * carries the photo path through the camera, gallery, crop and saved-state callbacks.
 */
package br.com.qualerio.progress.presentation.activity.audio_training

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.MenuItem
import android.view.View

import androidx.core.view.isVisible

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.Coordinate
import br.com.qualerio.progress.data.model.StopwatchContextType
import br.com.qualerio.progress.data.model.requests.LogExerciseRequest
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.base.setupToolbar
import br.com.qualerio.progress.presentation.presenters.ExercisePresenter
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.presentation.view.interpolator.BetterBounceInterpolator
import br.com.qualerio.progress.util.DateUtils
import br.com.qualerio.progress.util.PhotoManagerUtil
import br.com.qualerio.progress.util.getBitmapFromView
import br.com.qualerio.progress.util.getViewScreenShot
import br.com.qualerio.progress.util.getViewScreenShotAndShare
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import br.com.qualerio.progress.util.extensions.enableDisableView
import br.com.qualerio.progress.util.extensions.formatMetersDistance
import br.com.qualerio.progress.util.extensions.formatPoints
import br.com.qualerio.progress.util.gps.calculateAverageSpeed
import br.com.qualerio.progress.util.gps.simplify
import br.com.qualerio.progress.util.helpers.StopwatchContextHelper

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.yalantis.ucrop.UCrop

import io.reactivex.disposables.CompositeDisposable

import java.io.File
import java.io.IOException
import java.text.DecimalFormat

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_map_resume.*

class MapResumeActivity : BaseActivity() {

    // Injected at the start of onCreate, before getExerciseName can use it while extras are read.
    @Inject
    lateinit var presenter: ExercisePresenter

    // Path of the photo being captured, cropped or shown. It is set by the camera choice, the
    // gallery result and the permission result, and cleared by the remove-photo click. Null means
    // there is no photo file.
    private var pathPhotoManager: String? = null
    private lateinit var compositeDisposable: CompositeDisposable
    // Set once an image post succeeds and the share popup is up. After that, back skips the leave
    // dialog and goes straight to handleSuccess.
    private var shareState = false
    // A non-empty route makes the map appear, and its screenshot becomes the uploaded image.
    private var coordinates: List<Coordinate> = mutableListOf()
    private var averageSpeed: Float = 0f
    private var distance: Int = 0
    // Milliseconds; addExercise turns this into whole minutes.
    private var duration: Long = 0
    // Already formatted text. When it is empty, the screen shows inline_points with 1 instead.
    private var points: String = ""
    private var exerciseId: String = ""
    // Slide-in for the share popup, started by slideAnimation.
    private lateinit var upToCenter: ObjectAnimator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_resume)
        // The camera's target path, kept over a recreation while the camera app was open
        pathPhotoManager = savedInstanceState?.getString("PHOTO")

        WorkoutApplication.component.inject(this)

        // Moves the popup from 1000 px below its place to its place in 400 ms, played once.
        upToCenter = ObjectAnimator.ofFloat(
            layoutPopupMaps,
            View.TRANSLATION_Y, 1000f, 0f
        ).setDuration(400)
        upToCenter.interpolator = BetterBounceInterpolator(1, 1.0)
        upToCenter.repeatCount = 0
        compositeDisposable = CompositeDisposable()

        StopwatchContextHelper.updateContextType(StopwatchContextType.BACKUP)

        val stopWatchContext = StopwatchContextHelper.getSavedContext()

        // When any extras exist, the saved context is ignored entirely, even for values the extras
        // lack; those keep their defaults of 0, "" or an empty list.
        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey(AUDIO_LOCATIONS_EXTRAS)) {
                @Suppress("UNCHECKED_CAST")
                coordinates = extras.getSerializable(AUDIO_LOCATIONS_EXTRAS) as MutableList<Coordinate>
            }
            if (extras.containsKey(AUDIO_DISTANCE_EXTRAS)) {
                distance = extras.getInt(AUDIO_DISTANCE_EXTRAS)
            }
            if (extras.containsKey(AUDIO_DURATION_EXTRAS)) {
                duration = extras.getLong(AUDIO_DURATION_EXTRAS)
            }
            if (extras.containsKey(AUDIO_POINTS_EXTRAS)) {
                points = extras.getString(AUDIO_POINTS_EXTRAS) ?: ""
            }
            if (extras.containsKey(AUDIO_EXERCISE_ID)) {
                exerciseId = extras.getString(AUDIO_EXERCISE_ID) ?: ""
                // Starts the asynchronous name lookup as soon as the id is known.
                getExerciseName()
            }
            if (extras.containsKey(AUDIO_AVERAGE_SPEED_EXTRAS)) {
                averageSpeed = extras.getFloat(AUDIO_AVERAGE_SPEED_EXTRAS)
            }
        } else {
            // Each context field is copied only if present: the route is simplified, the average
            // is computed from the speed list, and points are formatted here.
            stopWatchContext?.exerciseId?.let {
                exerciseId = it
                getExerciseName()
            }
            stopWatchContext?.gpsContext?.coordinates?.let {
                coordinates = simplify(it)
            }
            stopWatchContext?.gpsContext?.speedList?.let {
                averageSpeed = calculateAverageSpeed(it)
            }
            stopWatchContext?.gpsContext?.distance?.let {
                distance = it
            }
            stopWatchContext?.realTime?.let {
                duration = it
            }
            stopWatchContext?.points?.let {
                points = it.formatPoints(this@MapResumeActivity)
            }
        }

        // A zero distance shows meters_mask with 0 and drops the distance row from the share card.
        if (distance > 0) {
            val formattedDistance = distance.formatMetersDistance(this)
            textDistancePosAudio.text = formattedDistance
            textDistanceShareExercise.text = formattedDistance
            layoutDistanceShare.visibility = View.VISIBLE
            textAddPhotoAudioTraining.visibility = View.GONE
        } else {
            textDistancePosAudio.text = resources.getString(R.string.meters_mask, 0)
            layoutDistanceShare.visibility = View.GONE
        }

        // Duration is in milliseconds and broken down by DateUtils; the share card hides the time
        // row when it is 0.
        if (duration > 0) {
            val durationFormatted = DateUtils.getDurationBreakdown(duration)
            textTimePosAudio.text = durationFormatted
            textTimeShareExercise.text = durationFormatted
            layoutTimeShare.visibility = View.VISIBLE
        } else {
            textTimeShareExercise.text = "00:00:00"
            layoutTimeShare.visibility = View.GONE
        }

        if (points.isNotEmpty()) {
            textPointsPosAudio.text = points
        } else {
            textPointsPosAudio.text = resources.getString(R.string.inline_points, 1)
        }

        // A route shows the map fragment with a copy of the coordinates; commitAllowingStateLoss
        // avoids an exception if state was already saved. Without a route, the map and speed rows
        // are hidden and the add-photo button toggles: it removes the shown photo, or opens the
        // picker if none is shown.
        if (hasMapToShow()) {
            supportFragmentManager.beginTransaction().apply {
                replace(R.id.containerMaps, MapsOSFragment.newInstance(coordinates.toMutableList()))
                commitAllowingStateLoss()
            }
            textSpeedPosAudio.text = formatAverageSpeed()
            textAverageSpeedShareExercise.text = formatAverageSpeed()
            layoutSpeedShare.visibility = View.VISIBLE
        } else {
            speedPosAudio.visibility = View.GONE
            containerMaps.visibility = View.GONE
            rowOutdoors.visibility = View.GONE
            layoutSpeedShare.visibility = View.GONE
            buttonAddPhotoAudioTraining.setOnClickListener {
                if (hasPhotoToSend()) {
                    pathPhotoManager = null
                    imagePhotoAudioTraining.visibility = View.GONE
                    imageTrashPhoto.visibility = View.GONE
                    textAddPhotoAudioTraining.visibility = View.VISIBLE
                } else {
                    showPhotoBottomSheet()
                }
            }
        }

        roundedCornerButtonText.text = resources.getString(R.string.add_exercise)
        roundedCornerButtonText.isAllCaps = true

        // Shows the spinner and disables the button; only the error callbacks and handleSuccess
        // turn it back on.
        roundedCornerButton.setOnClickListener {
            showOkButtonLoading(true)
            addExercise()
        }

        imagePopupMapsClose.setOnClickListener {
            handleSuccess()
        }

        // Hides the add-photo row while the card is captured, then restores it and logs the share
        // in the callback.
        buttonShareMapsPopup.setOnClickListener {
            layoutAddPhotoAudioTraining.visibility = View.INVISIBLE
            getViewScreenShotAndShare(
                this,
                rootShareExerciseView,
                compositeDisposable
            ) {
                layoutAddPhotoAudioTraining.visibility = View.VISIBLE
                Analytics.logShareEvent("audioTraining")
            }
        }

        setupToolbar(R.string.results)
    }

    private fun hasMapToShow(): Boolean {
        return coordinates.isNotEmpty()
    }

    // Swaps the button label for a progress spinner and locks the button while a request runs.
    private fun showOkButtonLoading(isLoading: Boolean) {
        if (isLoading) {
            roundedCornerButtonProgress.visibility = View.VISIBLE
            roundedCornerButtonText.visibility = View.GONE
            roundedCornerButton.enableDisableView(false)
        } else {
            roundedCornerButtonProgress.visibility = View.GONE
            roundedCornerButtonText.visibility = View.VISIBLE
            roundedCornerButton.enableDisableView(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    // Only a success callback is given, so on failure the share card title keeps its layout text.
    private fun getExerciseName() {
        presenter.getExercise(
            exerciseId,
            {
                textShareExercise.text = it.name
            }
        )
    }

    private fun addExercise() {
        // Integer division to whole minutes, clamped to at least 1. For example, 150,000 ms gives
        // 2, and 59,000 ms gives 0, which becomes 1.
        var duration = (duration / 1000 / 60).toInt()
        if (duration <= 0) {
            duration = 1
        }
        // Negative speeds are sent as 0.
        var averageSpeed = averageSpeed
        if (averageSpeed < 0) {
            averageSpeed = 0f
        }

        // SafeMaterialDialog may return null, so every use of this dialog is null-safe.
        val loadingDialog = SafeMaterialDialog(this)
            ?.title(R.string.wait)
            ?.message(R.string.uploading_photo)
            ?.cancelable(false)

        // Publish starts false; only the public choice in shouldPostToFeed turns it on.
        val logExercise = LogExerciseRequest(
            exerciseId = exerciseId,
            duration = duration,
            averageSpeed = averageSpeed,
            distance = distance,
            coordinates = coordinates.toMutableList(),
            publish = false
        )

        // Puts the map bitmap into the share card, then uploads a screenshot file of the map view.
        // On screenshot failure, the dialog closes and the button is re-enabled.
        if (hasMapToShow()) {
            loadingDialog?.show()
            val bitmap = getBitmapFromView(mapViewOS)
            imageShareExercise.setImageBitmap(bitmap)
            getViewScreenShot(
                mapViewOS,
                compositeDisposable,
                { mapImage ->
                    shouldPostToFeed(logExercise, mapImage, loadingDialog)
                },
                {
                    loadingDialog?.dismiss()
                    handleRequestError(null, this, true)
                    showOkButtonLoading(false)
                }
            )
        } else {
            // Without a route, the share card shows the chosen photo file when a path exists.
            pathPhotoManager?.let {
                val img = Drawable.createFromPath(it)
                imageShareExercise.setImageDrawable(img)
            }
            // The !! relies on the photo being visible only while pathPhotoManager is set; the
            // crop result and the remove click keep the two in step.
            if (hasPhotoToSend()) {
                loadingDialog?.show()
                shouldPostToFeed(logExercise, File(pathPhotoManager!!), loadingDialog)
            } else {
                // A plain log goes straight to handleSuccess, with no publish question and no
                // share popup.
                presenter.postLog(
                    logExercise,
                    {
                        loadingDialog?.dismiss()
                        handleSuccess()
                    },
                    {
                        handleRequestError(it, this, true)
                        showOkButtonLoading(false)
                    }
                )
            }
        }
    }

    // Non-cancelable question; both answers upload the same request, and public sets publish
    // first. The loading dialog stays open until the upload finishes.
    private fun shouldPostToFeed(logExercise: LogExerciseRequest, image: File, dialog: MaterialDialog?) {
        val builder = SafeMaterialDialog(this)
        builder?.title(R.string.post_to_feed)
        builder?.message(R.string.post_to_feed_message)
        builder?.cancelable(false)
        builder?.positiveButton(R.string.public_str) { _ ->
            logExercise.publish = true
            postExerciseWithImage(logExercise, image, dialog)
        }
        builder?.negativeButton(R.string.private_str) { _ ->
            postExerciseWithImage(logExercise, image, dialog)
        }
        builder?.show()
    }

    // Analytics receives publish as "true" or "false". Success shows the share popup instead of
    // leaving; the close icon or back then leads to handleSuccess.
    private fun postExerciseWithImage(logExercise: LogExerciseRequest, image: File, dialog: MaterialDialog?) {
        Analytics.customEventWithParameter("post_photo_to_feed", logExercise.publish.toString())
        presenter.postLogWithImage(
            logExercise,
            image,
            {
                showSharePopup()
                dialog?.dismiss()
            },
            {
                dialog?.dismiss()
                handleRequestError(it, this, true)
                showOkButtonLoading(false)
            }
        )
    }

    // Marks the share state so back behaves differently, then reveals the popup.
    private fun showSharePopup() {
        shareState = true
        layoutRootPopupMapsInclude.visibility = View.VISIBLE
        slideAnimation()
    }

    private fun slideAnimation() {
        // The animation starts at 1000 px, so the popup is offset when it becomes visible and then
        // slides up.
        upToCenter.start()
        layoutPopupMaps?.visibility = View.VISIBLE
    }

    // Clears the saved stopwatch context. On success it re-enables the button, routes to "plan"
    // and then "chat/state_feedback_start", and finishes. On failure it calls itself again and
    // retries the clear.
    private fun handleSuccess() {
        StopwatchContextHelper.clear(
            {
                showOkButtonLoading(false)
                Router.route(this, "plan")
                Router.route(this, "chat/state_feedback_start")
                finish()
            },
            {
                handleSuccess()
            }
        )
    }

    // One decimal in the default locale, for example 3.46 gives "3.5", placed into speed_mask.
    private fun formatAverageSpeed(): String {
        val df = DecimalFormat("0.0")
        val formattedSpeed = df.format(averageSpeed)
        return resources.getString(R.string.speed_mask, formattedSpeed)
    }

    // Before anything is posted, leaving needs confirmation. Yes clears the context and finishes;
    // if clearing fails, onBackPressed runs again and reopens this dialog.
    override fun onBackPressed() {
        if (shareState) {
            handleSuccess()
        } else {
            val builder = SafeMaterialDialog(this)
            builder?.title(R.string.leave_workout)
            builder?.message(R.string.leave_workout_message)
            builder?.positiveButton(R.string.yes) { _ ->
                StopwatchContextHelper.clear({ finish() }, { onBackPressed() })
            }
            builder?.cancelable(true)
            builder?.show()
        }
    }

    // Hides any current photo first. Index 0 opens the gallery; index 1 opens the camera and
    // stores the file path it will write to.
    private fun showPhotoBottomSheet() {
        imagePhotoAudioTraining.visibility = View.GONE
        val builder = SafeMaterialDialog(this)
        builder?.title(R.string.change_photo)
        builder?.listItems(
            R.array.image_options_list
        ) { _, index, _ ->
            when (index) {
                0 -> PhotoManagerUtil.getFromGallery(this)
                1 -> pathPhotoManager = PhotoManagerUtil.getFromCamera(this)
            }
        }
        builder?.show()
    }

    // Counterpart of the restore in onCreate; a null path is stored as null.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("PHOTO", pathPhotoManager)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Whatever the helper returns replaces pathPhotoManager, including when the request code
        // is not a photo one.
        pathPhotoManager = PhotoManagerUtil.handleRequestPermissionsResult(
            this,
            requestCode,
            permissions,
            grantResults
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored, leaving the current photo state as it was.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // Photo taken with the camera: crop it in place
        if (requestCode == PhotoManagerUtil.GET_FROM_CAMERA) {
            val path = pathPhotoManager
            if (path != null) {
                // Crops the camera file onto itself at 800x800 with a 1:1 ratio; the result comes
                // back as REQUEST_CROP.
                PhotoManagerUtil.crop(this, path, path, 800, 800, true, 1, 1)
            }
            return
        }
        // Photo picked from the gallery: copy it to a temporary file and crop it
        if (requestCode == PhotoManagerUtil.GET_FROM_GALLERY) {
            // The gallery image is decoded through the content resolver and written to a new
            // temporary file. That file then becomes pathPhotoManager and is cropped in place. Any
            // IOException is rethrown unchecked.
            if (data != null) {
                val selectedImage = data.data
                val parcelFileDescriptor: ParcelFileDescriptor?
                var pictureDecoded: Bitmap? = null
                try {
                    parcelFileDescriptor = selectedImage?.let {
                        WorkoutApplication.context.contentResolver.openFileDescriptor(
                            it, "r"
                        )
                    }
                    pictureDecoded =
                        BitmapFactory.decodeFileDescriptor(parcelFileDescriptor?.fileDescriptor)
                    val newFile = PhotoManagerUtil.createTemporaryImage()
                    // Set before cropping so the REQUEST_CROP branch reads the new temporary file.
                    pathPhotoManager = newFile.absolutePath
                    PhotoManagerUtil.saveBitmapToFile(this, pictureDecoded, newFile)
                    PhotoManagerUtil.crop(
                        this,
                        pathPhotoManager,
                        pathPhotoManager,
                        800,
                        800,
                        true,
                        1,
                        1
                    )
                    parcelFileDescriptor?.close()
                } catch (e: IOException) {
                    throw RuntimeException(e)
                }
            }
        }
        // Crop finished: show the resulting photo
        if (requestCode == UCrop.REQUEST_CROP) {
            // Shows the cropped file; once the image is visible, hasPhotoToSend is true and
            // addExercise will upload it.
            val path = pathPhotoManager
            if (path != null && path.isNotEmpty()) {
                val img = Drawable.createFromPath(pathPhotoManager)
                imagePhotoAudioTraining.setImageDrawable(img)
                imagePhotoAudioTraining.visibility = View.VISIBLE
                imageTrashPhoto.visibility = View.VISIBLE
                textAddPhotoAudioTraining.visibility = View.GONE
            }
        }
    }

    // Judges by the image's visibility, not by pathPhotoManager.
    private fun hasPhotoToSend() = imagePhotoAudioTraining.isVisible

    override fun onDestroy() {
        // Guards the case where onCreate stopped before the disposable was created.
        if (::compositeDisposable.isInitialized) {
            compositeDisposable.dispose()
        }
        presenter.destroy()
        super.onDestroy()
    }

    // Intent extra keys read in onCreate; callers may send any subset. Distance is an Int,
    // duration a Long in milliseconds, points a ready-to-show String, and speed a Float.
    companion object {
        const val AUDIO_LOCATIONS_EXTRAS = "audioLocationsExtras"
        const val AUDIO_POINTS_EXTRAS = "audioPointsExtras"
        const val AUDIO_DURATION_EXTRAS = "audioDurationExtras"
        const val AUDIO_DISTANCE_EXTRAS = "audioDistanceExtras"
        const val AUDIO_EXERCISE_ID = "audioExerciseIdExtras"
        const val AUDIO_AVERAGE_SPEED_EXTRAS = "averageSpeedExtras"
    }
}
