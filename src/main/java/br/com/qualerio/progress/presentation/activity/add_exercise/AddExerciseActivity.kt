/*
 * Shows a screen for logging one exercise with a duration and an optional photo, then posts the
 * log through the presenter. onCreate reads the intent extras, loads the exercise for its title
 * and wires every button. The OK button builds a LogExerciseRequest and posts it. Without a photo
 * the post goes straight to routing. With a photo, a public/private choice comes first, then a
 * share popup opens. Photos come from the gallery or the camera and are cropped, and
 * onActivityResult then shows the thumbnail. That thumbnail's visibility is the "photo attached"
 * flag, and pathPhotoManager is the photo path that all these steps share.
 */
package br.com.qualerio.progress.presentation.activity.add_exercise

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.view.View

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.Exercise
import br.com.qualerio.progress.data.model.requests.LogExerciseRequest
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.presenters.ExercisePresenter
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.presentation.view.interpolator.BetterBounceInterpolator
import br.com.qualerio.progress.util.PhotoManagerUtil
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import br.com.qualerio.progress.util.extensions.enableDisableView
import br.com.qualerio.progress.util.getViewScreenShotAndShare

import com.afollestad.materialdialogs.list.listItems
import com.google.firebase.analytics.FirebaseAnalytics
import com.yalantis.ucrop.UCrop

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_add_exercise.*

import java.io.File
import java.io.IOException

import javax.inject.Inject

class AddExerciseActivity : BaseActivity() {

    @Inject lateinit var presenter: ExercisePresenter
    private lateinit var upToCenter: ObjectAnimator
    /**
     * Becomes true once the share popup is shown. From then on, back press routes onward through
     * handleSuccess instead of asking to quit.
     */
    private var shareState = false
    /**
     * Holds the camera target file or the temporary copy of a gallery image. The same path is both
     * the crop source and the crop destination, and it is saved under "PHOTO" across recreation.
     */
    private var pathPhotoManager : String? = null
    /**
     * The backing field is never read. The getter reports the thumbnail's visibility, so this is
     * true only after a crop result has shown an image and false again after removal.
     */
    private var hasPhotoToSend: Boolean = false
        get() = imagePhotoAudioTraining.visibility == View.VISIBLE

    internal lateinit var compositeDisposable: CompositeDisposable
    internal var exerciseId = ""
    /**
     * Defaults to 30 when the intent has no "duration" extra. The share popup formats it with the
     * minutes string.
     */
    internal var duration = 30
    internal var exercise: Exercise? = null
    internal var addToPlan = false
    internal var exerciseName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // restore the photo path kept across recreation (e.g. while the camera is open)
        pathPhotoManager = savedInstanceState?.getString("PHOTO")
        setContentView(R.layout.activity_add_exercise)
        WorkoutApplication.component.inject(this)

        // Slides the share popup from 1000 px below its place up to its final position in 400 ms,
        // with a single bounce pass.
        upToCenter = ObjectAnimator.ofFloat(layoutPopupMaps, View.TRANSLATION_Y, 1000f, 0f).setDuration(400)
        upToCenter.interpolator = BetterBounceInterpolator(1, 1.0)
        upToCenter.repeatCount = 0

        compositeDisposable = CompositeDisposable()
        // A missing extra becomes an empty id, which is still passed to getExercise.
        exerciseId = intent.getStringExtra("exerciseId") ?: ""
        duration = intent.getIntExtra("duration", duration)
        addToPlan = intent.getBooleanExtra("addToPlan", false)
        // Configure UI
        textViewAddExerciseTime.text = duration.toString()

        // On success setExercise fills the title and exerciseName. Until then, exercise is null
        // and the analytics calls that depend on it are skipped.
        presenter.getExercise(exerciseId, {
            exercise -> setExercise(exercise)
        }, {
            error -> handleRequestError(error, this@AddExerciseActivity)
        })

        cardCancelAddExercise.setOnClickListener {
            SafeMaterialDialog()?.show {
                title(R.string.quit)
                message(R.string.are_you_right_message)
                positiveButton(R.string.yes) {
                    finish()
                }
                negativeButton(R.string.cancel)
            }
        }

        cardViewAddExercisePlus.setOnClickListener {
            duration += 1

            textViewAddExerciseTime.text = duration.toString()
        }

        cardViewAddExercisePlus5.setOnClickListener {
            duration += 5

            textViewAddExerciseTime.text = duration.toString()
        }

        cardViewAddExerciseMinus.setOnClickListener {
            // Keeps duration at 1 or more. At 1, a tap does nothing.
            if(duration > 1) {
                duration -= 1

                textViewAddExerciseTime.text = duration.toString()
            }
        }

        cardViewAddExerciseMinus5.setOnClickListener {
            // Subtracts only when the result stays positive. For example, 6 becomes 1, but 5 stays
            // 5.
            if(duration > 5) {
                duration -= 5

                textViewAddExerciseTime.text = duration.toString()
            }
        }

        roundedCornerButtonText.text = getText(R.string.ok)
        roundedCornerButtonText.isAllCaps = true

        // Acts as a toggle. If a photo is attached, a tap drops the path and hides the thumbnail;
        // otherwise it opens the picker.
        buttonAddPhotoAudioTraining.setOnClickListener {
            if(hasPhotoToSend) {
                pathPhotoManager = null
                imagePhotoAudioTraining.visibility = View.GONE
            } else {
                showPhotoBottomSheet()
            }
        }

        imagePopupMapsClose.setOnClickListener {
            handleSuccess()
        }

        buttonShareMapsPopup.setOnClickListener {
            // Hides the add-photo control so it is left out of the screenshot of
            // rootShareExerciseView. The completion callback shows it again.
            layoutAddPhotoAudioTraining.visibility = View.INVISIBLE
            getViewScreenShotAndShare(this, rootShareExerciseView, compositeDisposable) {
                layoutAddPhotoAudioTraining.visibility = View.VISIBLE
                Analytics.logShareEvent("shareExercisePhoto")
            }
        }

        roundedCornerButton.setOnClickListener {
            // The button is disabled at once, so a second tap can't post the log again; the
            // loading state starts only after this 500 ms delay.
            roundedCornerButton.enableDisableView(false)
            Handler().postDelayed({
                val logExercise = LogExerciseRequest(
                    exerciseId = exerciseId,
                    duration = duration,
                    plan = addToPlan,
                    publish = false
                )
                showOkButtonLoading(true)

                // The dialog cannot be dismissed, so the user must pick public or private. Both
                // choices post with the image, and only public sets publish to true.
                if(hasPhotoToSend) {
                    SafeMaterialDialog()?.show {
                        title(R.string.post_to_feed)
                        message(R.string.post_to_feed_message)
                        cancelable(false)
                        positiveButton(R.string.public_str) {
                            logExercise.publish = true
                            postExerciseWithImage(logExercise)
                        }
                        negativeButton(R.string.private_str) {
                            postExerciseWithImage(logExercise)
                        }
                    }
                } else {
                    // On success, records the exercise name and duration in Firebase, then routes.
                    // exerciseName is still empty if the exercise has not loaded yet. On failure,
                    // the button returns from its loading state so the user can retry.
                    presenter.postLog(logExercise, {
                        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
                        val bundle = Bundle()
                        bundle.putString("exercise", exerciseName)
                        bundle.putInt("duration", duration)
                        firebaseAnalytics.logEvent("added_exercise", bundle)
                        firebaseAnalytics.setUserProperty("added_exercise", "true")
                        exercise?.let {
                            Analytics.logExerciseEvent(it.key)
                        }
                        handleSuccess()
                    }, { error ->
                        handleRequestError(error, this)
                        showOkButtonLoading(false)
                    })
                }
            }, 500)
        }
    }

    /**
     * Sends the log with the photo file at pathPhotoManager. Unlike the plain post, success opens
     * the share popup instead of routing. Routing then waits for the close button or back press.
     * The analytics parameter is the publish flag as "true" or "false".
     */
    private fun postExerciseWithImage(logExercise: LogExerciseRequest) {
        Analytics.customEventWithParameter(
            "post_photo_to_feed",
            logExercise.publish.toString()
        )
        presenter.postLogWithImage(logExercise,
            File(pathPhotoManager), {
                exercise?.let {
                    Analytics.logExerciseEvent(it.key)
                }
                showSharePopup()
            }, { error ->
                handleRequestError(error, this, true)
                showOkButtonLoading(false)
            }
        )
    }

    /**
     * Before the share popup, back asks for confirmation and calls the default back behaviour only
     * on "yes". After it, back routes the same way as the close button.
     */
    override fun onBackPressed() {
        if(shareState) {
            handleSuccess()
        } else {
            SafeMaterialDialog()?.show {
                title(R.string.quit)
                message(R.string.are_you_right_message)
                positiveButton(R.string.yes) {
                    super.onBackPressed()
                }
                negativeButton(R.string.cancel)
            }
        }
    }

    private fun showSharePopup() {
        shareState = true
        configureSharePopup()
        layoutRootPopupMapsInclude.visibility = View.VISIBLE
        slideAnimation()
    }

    /**
     * Copies the title and the duration text from the main screen, so the popup matches what was
     * logged, and shows the attached photo if a path is set.
     */
    private fun configureSharePopup() {
        textShareExercise.text = textViewTitleAddExercises.text
        textTimeShareExercise.text =
            getString(R.string.minutes_mask_string, textViewAddExerciseTime.text.toString())
        pathPhotoManager?.let {
            imageShareExercise.setImageDrawable(Drawable.createFromPath(it))
        }
    }

    /**
     * The animator moves the popup from off screen while it becomes visible.
     */
    private fun slideAnimation() {
        upToCenter.start()
        layoutPopupMaps?.visibility = View.VISIBLE
    }

    private fun showPhotoBottomSheet() {
        // Hide the thumbnail before the picker opens, so no photo counts as attached until the
        // crop result shows the new image.
        imagePhotoAudioTraining.visibility = View.GONE
        SafeMaterialDialog()?.show {
            title(R.string.change_photo)
            listItems(R.array.image_options_list,
                selection = { _, index, _ ->
                    when (index) {
                        // Index 0 opens the gallery. Index 1 opens the camera and keeps the
                        // returned path, where onActivityResult expects to find the captured
                        // image.
                        0 -> PhotoManagerUtil.getFromGallery(this@AddExerciseActivity)
                        1 -> {
                            pathPhotoManager =
                                PhotoManagerUtil.getFromCamera(this@AddExerciseActivity)
                        }
                    }
                }
            )
        }
    }

    /**
     * Keeps the photo path so a camera or crop result can still find the file if the activity was
     * recreated meanwhile.
     */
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
        // The path returned by PhotoManagerUtil replaces the current one, so a camera start
        // triggered by the permission grant has its target recorded.
        pathPhotoManager = PhotoManagerUtil.handleRequestPermissionsResult(
            this@AddExerciseActivity,
            requestCode, permissions, grantResults
        )
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results change nothing, so the thumbnail hidden by
        // showPhotoBottomSheet stays hidden.
        if (resultCode != Activity.RESULT_OK) return

        // A camera photo is cropped in place, with the 800 by 800 size and the same other
        // arguments as the gallery path.
        if (requestCode == PhotoManagerUtil.GET_FROM_CAMERA) {
            pathPhotoManager?.let { path ->
                PhotoManagerUtil.crop(
                    this,
                    path, path,
                    800, 800,
                    true, 1, 1
                )
            }
        } else if (requestCode == PhotoManagerUtil.GET_FROM_GALLERY && data != null) {
            // A gallery image is decoded from the chosen URI, written to a new temporary file
            // whose path becomes pathPhotoManager, and then cropped in place. An IOException is
            // reported through handleRequestError.
            var parcelFileDescriptor: ParcelFileDescriptor? = null

            try {
                data.data?.let { uri ->
                    parcelFileDescriptor =
                        WorkoutApplication.context.contentResolver.openFileDescriptor(uri, "r")
                }

                val image: android.graphics.Bitmap? = BitmapFactory.decodeFileDescriptor(
                    parcelFileDescriptor?.fileDescriptor
                )
                val destination = PhotoManagerUtil.createTemporaryImage()
                pathPhotoManager = destination.absolutePath
                PhotoManagerUtil.saveBitmapToFile(
                    this@AddExerciseActivity,
                    image, destination
                )
                PhotoManagerUtil.crop(
                    this,
                    pathPhotoManager!!, pathPhotoManager!!,
                    800, 800,
                    true, 1, 1
                )

                parcelFileDescriptor?.close()
            } catch (e: IOException) {
                handleRequestError(e, this@AddExerciseActivity)
            }
        }

        // The crop result is the only step that shows the thumbnail, which makes hasPhotoToSend
        // true for the next OK tap.
        if (requestCode == UCrop.REQUEST_CROP) {
            if(!pathPhotoManager.isNullOrEmpty()) {
                imagePhotoAudioTraining.setImageDrawable(
                    Drawable
                        .createFromPath(pathPhotoManager)
                )
                imagePhotoAudioTraining.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Switches the OK button between a spinner, with the button disabled, and its text, with the
     * button enabled. Failure callbacks pass false to allow another attempt.
     */
    private fun showOkButtonLoading(show: Boolean) {
        if (show) {
            roundedCornerButtonProgress.visibility = View.VISIBLE
            roundedCornerButtonText.visibility = View.GONE
            roundedCornerButton.enableDisableView(false)
        } else {
            roundedCornerButtonProgress.visibility = View.GONE
            roundedCornerButtonText.visibility = View.VISIBLE
            roundedCornerButton.enableDisableView(true)
        }
    }

    override fun onDestroy() {
        presenter.destroy()
        // The isInitialized check stops dispose from running on a disposable that was never
        // created.
        if (this::compositeDisposable.isInitialized) compositeDisposable.dispose()
        super.onDestroy()
    }

    /**
     * Stores the name for the analytics event and sets the duration text again.
     */
    private fun setExercise(exercise: Exercise) {
        this.exercise = exercise
        this.exerciseName = exercise.name
        textViewTitleAddExercises.text = exercise.name
        textViewAddExerciseTime.text = duration.toString()
    }

    /**
     * Routes first to "plan" and then to "chat/state_feedback_start", in that order. It is reached
     * from a plain post, from the popup close button and from back press after sharing.
     */
    internal fun handleSuccess() {
        Router.route(this, "plan")
        Router.route(this, "chat/state_feedback_start")
    }
}
