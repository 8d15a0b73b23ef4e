/*
 * Loads one workout, shows its plan with a summary header, downloads its media while cycling
 * loading messages, then offers a button that opens the matching training screen. The workout is
 * chosen three ways: by a random duration, by filter choices, or by training and workout ids.
 * onCreate reads the extras, builds the presenters and calls getTrainingPlan. Each success handler
 * stores the workout, fills the adapter and header, and starts a DownloadItems task with this
 * activity as its listeners. Progress comes back through onUpdate, and the run ends in onComplete
 * or onFailed. The shared workout field is what the start button and the download retries read
 * later.
 */
package br.com.qualerio.progress.presentation.activity.loading

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.model.Filter
import br.com.qualerio.progress.data.model.Workout
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.activity.filter.FilterActivity
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.presenters.FilterPresenter
import br.com.qualerio.progress.presentation.presenters.LibraryPresenter
import br.com.qualerio.progress.presentation.presenters.TosPresenter
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.presentation.view.adapter.WorkoutDetailsAdapter
import br.com.qualerio.progress.presentation.view.dialog.showTosDialog
import br.com.qualerio.progress.util.DownloadItems
import br.com.qualerio.progress.util.NMUtil
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import br.com.qualerio.progress.util.extensions.load

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.Serializable

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_loading.*

import timber.log.Timber

class LoadingActivity : BaseActivity(), DownloadItems.OnProgressUpdate,DownloadItems.OnDownloadWorkouts {

    /**
     * Played on the plan container in slideAnimation. Its length is set to 1000 ms in onCreate.
     */
    private lateinit var slideUpAnimation: Animation
    /**
     * Sways the loading text from x=10 to x=-10. It runs between fromRightAnimation (1000 to 10)
     * and toLeftAnimation (-10 to -1000), so each message enters from the right and leaves to the
     * left.
     */
    private lateinit var centerAnimation: ObjectAnimator
    private lateinit var fromRightAnimation: ObjectAnimator
    private lateinit var toLeftAnimation: ObjectAnimator
    /**
     * Filled from a string array resource in onCreate. It is walked by index, one message per
     * finished animation sequence.
     */
    private var loadingMessages: MutableList<String> = mutableListOf()
    lateinit var adapter: WorkoutDetailsAdapter
    /**
     * Set by every success callback in getTrainingPlan. It is read later by the start button, the
     * header builders and the retry paths in onFailed.
     */
    internal var workout: Workout? = null
    lateinit var presenter: LibraryPresenter
    lateinit var filterPresenter: FilterPresenter

    private var workoutId: String = ""
    private var trainingId: String = ""
    private var random: Boolean = false
    private var duration: Int = 0
    private var trainingFilters: List<Filter>? = null
    /**
     * Position in loadingMessages. It only advances when a full enter, sway and leave sequence
     * ends.
     */
    private var index = 0

    @Inject
    lateinit var tosPresenter: TosPresenter

    companion object {
        const val LOCKED_TRAINING_EXTRAS = "lockedTraining"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)

        // Must run before the start button can be tapped, because its click listener uses the
        // injected tosPresenter.
        WorkoutApplication.component.inject(this)

        // Inside apply, duration resolves to the Animation's own duration, not the activity's
        // duration field, so this sets the slide to 1000 ms.
        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_up).apply { duration = 1000 }

        fromRightAnimation = ObjectAnimator.ofFloat(textViewLoading, View.TRANSLATION_X,
                1000f, 10f).setDuration(500)

        centerAnimation = ObjectAnimator.ofFloat(textViewLoading, View.TRANSLATION_X,
                10f, -10f).setDuration(1000)

        toLeftAnimation = ObjectAnimator.ofFloat(textViewLoading, View.TRANSLATION_X,
                -10f, -1000f).setDuration(500)

        loadingMessages = resources.getStringArray(R.array.loading_training_messages).toMutableList()

        // Both presenters do their work on the io scheduler and deliver results on the main
        // thread. onDestroy releases them.
        presenter = LibraryPresenter(ThreadExecutor(Schedulers.io()), PostThreadExecutor(AndroidSchedulers.mainThread()))
        filterPresenter = FilterPresenter(ThreadExecutor(Schedulers.io()), PostThreadExecutor(AndroidSchedulers.mainThread()))

        intent.extras?.let {
            // Both ids are read only when both keys exist. Otherwise they keep their empty
            // defaults.
            if (it.containsKey("trainingID") &&
                    it.containsKey("workoutId")) {
                trainingId = it.getString("trainingID")!!
                workoutId = it.getString("workoutId")!!
            }
            if (it.containsKey("random")) {
                random = it.getBoolean("random")
                // duration is read only alongside random. Bundle.getInt gives 0 when the key is
                // missing.
                duration = it.getInt("duration")
            }
            // The training filter hands on its choices; the workout is generated from them.
            if (it.containsKey(FilterActivity.PARAM_TRAINING_FILTERS)) {
                @Suppress("UNCHECKED_CAST")
                trainingFilters = it.getSerializable(FilterActivity.PARAM_TRAINING_FILTERS) as List<Filter>
                // Replaces any trainingId read above and falls back to an empty string.
                trainingId = it.getString(FilterActivity.PARAM_WORKOUT_ID) ?: ""
            }
        }

        adapter = WorkoutDetailsAdapter(this)
        recyclerTrainingPlan.layoutManager = LinearLayoutManager(this)
        recyclerTrainingPlan.adapter = adapter

        progressBarLoading.max = 100

        getTrainingPlan()

        buttonInitTraining.setOnClickListener {
            // Without a stored profile, no terms are treated as pending and the training starts
            // directly.
            val pendingTos = AuthPreferences.profile?.pendingTos ?: false
            if (pendingTos) {
                tosPresenter.getTos(
                        {
                            // Training starts from the dialog's callback rather than right after
                            // the request.
                            showTosDialog(this, it.tos) { goToTrainingActivity() }
                        }, {
                    handleRequestError()
                })
            } else {
                goToTrainingActivity()
            }
        }

    }

    /**
     * Routes by workout type. The first two handlers both go to "training", the third to
     * "audio_training" and the fourth to "video_training", and each then finishes this screen. The
     * none case shows an error and stays. The locked flag is put into the bundle only when the
     * workout has one, so the receiver sees a missing key rather than false.
     */
    internal fun goToTrainingActivity() {
        val trainingBundle = Bundle()

        val locked = workout?.locked
        locked?.let {
            trainingBundle.putBoolean(LOCKED_TRAINING_EXTRAS, it)
        }
        trainingBundle.putSerializable("workout", workout as Serializable)

        workout?.doOnWorkoutTypeIs(
                {
                    // video workout
                    Router.route(this, "training", trainingBundle)
                    finish()
                },
                {
                    // warmup workout
                    Router.route(this, "training", trainingBundle)
                    finish()
                },
                {
                    // audio workout
                    Router.route(this, "audio_training", trainingBundle)
                    finish()
                },
                {
                    Router.route(this, "video_training", trainingBundle)
                    finish()
                },
                none = {
                    // custom workout
                    handleRequestError(activity = this)
                })

    }

    /**
     * Sums item durations in seconds and counts items whose mode is "exercise". Points are whole
     * minutes times the multiplier, or 2 when there is none. For example, items of 90 s and 45 s
     * give 135 s and 2 minutes, so 4 points with no multiplier.
     */
    private fun initVideoTrainingPlanHeader() {

        configureHeader()

        var seconds = 0
        var exCount = 0
        workout?.items?.forEach {
            seconds += it.duration
            if (it.mode == "exercise") exCount++
        }
        val minutes = seconds / 60

        imageHeaderDetails.load(workout?.trainingImage)
        workout?.let {
            textCategoryHeaderDetails.text = it.title
        }
        textDurationHeaderDetails.text = NMUtil.formatDurationSecondsToMinutes(seconds)
        textPointsHeaderDetails.text = (minutes * (workout?.multiplier ?: 2)).toString()
        textExCountHeaderDetails.text = exCount.toString()

        // Only the streaming handler is passed, so every other type keeps the exercise count
        // visible.
        workout?.doOnWorkoutTypeIs(workoutVideoStreaming = {
            // for streaming workouts exCount shouldn't be displayed
            findViewById<LinearLayout>(R.id.exCountHeaderDetails).visibility = View.GONE
        })
    }

    /**
     * Shared by both header builders. It blanks the title and hides the arrows, button and pager
     * that this screen does not use.
     */
    private fun configureHeader() {
        findViewById<TextView>(R.id.textTitleHeaderDetails).text = ""
        findViewById<RelativeLayout>(R.id.arrowsLayout).visibility = View.GONE
        findViewById<Button>(R.id.buttonHeaderDetails).visibility = View.GONE
        findViewById<ViewPager>(R.id.pagerHeaderDetails).visibility = View.GONE
    }

    /**
     * Each segment's duration is divided by 1000 and truncated before summing, so the fractions
     * are lost per segment. Two segments of 1500 give 2, not 3. Points use the same
     * minutes-times-multiplier rule as the video header.
     */
    private fun initAudioTrainingPlanHeader() {

        configureHeader()

        var seconds = 0
        workout?.segments?.forEach {
            seconds += (it.duration / 1000).toInt()
        }
        imageHeaderDetails.load(workout?.trainingImage)
        workout?.let {
            textCategoryHeaderDetails.text = it.title
        }
        val minutes = seconds / 60
        textDurationHeaderDetails.text = NMUtil.formatDurationSecondsToMinutes(seconds)
        textPointsHeaderDetails.text = (minutes * (workout?.multiplier ?: 2)).toString()

        // Hide the ex Count for audio workouts
        findViewById<LinearLayout>(R.id.exCountHeaderDetails).visibility = View.GONE
    }

    /**
     * Branch order matters: random wins over filters, and filters win over ids. A retry calls this
     * method again with unchanged fields, so it takes the same branch. Only the random branch's
     * error gives no cancel action that closes the screen.
     */
    internal fun getTrainingPlan() {

        if (NMUtil.isOnline()) {
            if (random) {
                startLoadingAnimation()
                presenter.getRandom(duration, { workout ->
                    this.workout = workout
                    handleWorkoutSuccess(workout)
                }, { err ->
                    handleRequestError(err, this, false, onRetry = {
                        getTrainingPlan()
                    })
                })
            } else if (trainingFilters != null) {
                startLoadingAnimation()
                filterPresenter.getTraining(trainingId, trainingFilters!!, { workout ->
                    this.workout = workout
                    handleWorkoutSuccess(workout)
                }, { err ->
                    handleRequestError(err, this, false, onRetry = {
                        getTrainingPlan()
                    }, onCancel = {
                        finish()
                    })
                })
            } else {
                // This branch starts no loading animation itself. handleWorkoutSuccess and
                // handleAudioWorkoutSuccess start it, the streaming handler skips the download,
                // and the video streaming handler leaves the screen at once.
                presenter.getWorkout(trainingId, workoutId, { workout ->
                    this.workout = workout
                    // A custom type can't be played here, so it shows the error.
                    this.workout?.doOnWorkoutTypeIs(
                            {
                                handleWorkoutSuccess(workout)
                            },
                            audioDownloadable = {
                                handleAudioWorkoutSuccess(workout)
                            },
                            workoutVideoStreaming = {
                                handleStreamingWorkoutSuccess(workout)
                            },
                            videoStreaming = {
                                handleVideoStreaming(workout)
                            },
                            none = {
                                handleRequestError(activity = this, onCancel = { finish() })
                            })
                }, { err ->
                    handleRequestError(err, this, false, onRetry = {
                        getTrainingPlan()
                    }, onCancel = {
                        finish()
                    })
                })
            }
        } else {
            // With no connection, nothing is requested. The dialog's OK closes the screen, and
            // nothing is shown if the dialog helper yields null.
            SafeMaterialDialog(this)?.let {
                it.title(R.string.error_offline_msg)
                it.positiveButton(R.string.ok) {
                    finish()
                }
                it.show()
            }
        }
    }

    /**
     * Skips the plan list and the downloads entirely. It forwards the workout and its lock flag
     * straight to "video_training".
     */
    internal fun handleVideoStreaming(workout: Workout) {
        val trainingBundle = Bundle()
        val locked = workout.locked
        locked?.let {
            trainingBundle.putBoolean(LOCKED_TRAINING_EXTRAS, it)
        }

        trainingBundle.putSerializable("workout", workout)

        Router.route(this, "video_training", trainingBundle)
        finish()
    }

    /**
     * Streaming needs no download, so the loading visuals are stopped and the list is revealed
     * right away. Nothing happens when items is null, so the screen stays as it was.
     */
    internal fun handleStreamingWorkoutSuccess(workout: Workout) {
        workout.items?.let {
            adapter.updateVideoTrainingList(it)
            initVideoTrainingPlanHeader()
            finishLoadingAnimation()
            startExercisesListAnimation()
        }
    }

    /**
     * Proceeds only when both segments and triggers are present. The segments fill the list, while
     * the triggers are what gets downloaded.
     */
    internal fun handleAudioWorkoutSuccess(workout: Workout) {
        startLoadingAnimation()

        workout.segments?.let { segments ->
            workout.triggers?.let {
                adapter.setAudioMode(true)
                adapter.updateAudioTrainingList(segments)
                initAudioTrainingPlanHeader()
                DownloadItems(workout.triggers, this, this).execute()
            }
        }
    }

    /**
     * When items is null, only the loading animation runs and no download starts, so onComplete is
     * never reached.
     */
    internal fun handleWorkoutSuccess(workout: Workout) {
        startLoadingAnimation()
        workout.items?.let {
            adapter.updateVideoTrainingList(it)
            initVideoTrainingPlanHeader()
            DownloadItems(it, this, this).execute()
        }
    }

    private fun startLoadingAnimation() {

        handleTextAnimation()
        viewAnimationLoading.visibility = View.VISIBLE

    }

    /**
     * Messages before the last one slide through and trigger the next. The last one slides in and
     * stays. Past the end it only logs. With three messages, indices 0 and 1 pass through and
     * index 2 remains. An empty array has lastIndex -1, so index 0 only logs.
     */
    private fun handleTextAnimation() {

        if (index == loadingMessages.lastIndex) {
            textViewLoading.text = loadingMessages[index]
            fromRightAnimation.target = textViewLoading
            fromRightAnimation.start()
            textViewLoading.visibility = View.VISIBLE

        } else {
            if (index < loadingMessages.lastIndex) {
                startTextAnimation(loadingMessages[index])
            } else
                Timber.tag("Animation Status").d("finished")
        }
    }

    /**
     * The same three ObjectAnimators are chained into a new AnimatorSet on every call. The
     * listener's end callback advances index and calls handleTextAnimation again, which is what
     * drives the message loop.
     */
    private fun startTextAnimation(text: String) {

        textViewLoading.text = text
        val animatorSet = AnimatorSet()
        animatorSet.playSequentially(fromRightAnimation, centerAnimation, toLeftAnimation)
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
                Timber.tag("Animation Status").d("repeat")

            }

            override fun onAnimationEnd(animation: Animator?) {
                index++
                textViewLoading.visibility = View.GONE
                handleTextAnimation()

            }

            override fun onAnimationCancel(animation: Animator?) {
                Timber.tag("Animation Status").d("calcel")

            }

            override fun onAnimationStart(animation: Animator?) {
                Timber.tag("Animation Status").d("start")

            }
        })

        animatorSet.start()
        textViewLoading.visibility = View.VISIBLE
    }

    /**
     * progressBarLoading.max is 100, so values are read as percentages. Null updates leave the bar
     * unchanged.
     */
    override fun onUpdate(value: Int?) {
        value?.let {
            progressBarLoading.progress = it
        }
    }

    /**
     * The positive button restarts the download that matches the workout type: items for the two
     * downloadable video kinds, triggers for audio. Any other type reloads the whole plan. The
     * negative button closes the screen.
     */
    override fun onFailed() {
        SafeMaterialDialog(this)?.let { dialog ->

            dialog.title(R.string.download_error)
            dialog.message(R.string.download_error_message)
            dialog.positiveButton {
                dialog.title(R.string.yes)
                workout?.doOnWorkoutTypeIs(randomVideoDownloadable = {
                    workout?.items?.let {
                        DownloadItems(it , this, this).execute()
                    }
                }, workoutVideoDownloadable = {
                    workout?.items?.let {
                        DownloadItems(it , this, this).execute()
                    }
                }, audioDownloadable = {
                    workout?.triggers?.let {
                        DownloadItems(it , this, this).execute()
                    }
                }, none = {
                    getTrainingPlan()
                })
            }
            dialog.negativeButton {
                dialog.title(R.string.no)
                finish()
            }
            dialog.show()
        }
    }

    /**
     * Ends the loading phase and reveals the plan and the start button.
     */
    override fun onComplete() {
        finishLoadingAnimation()
        startExercisesListAnimation()
    }

    /**
     * Resets the bar to 0 and clears and hides the message, so a retried download starts from an
     * empty bar.
     */
    private fun finishLoadingAnimation() {

        progressBarLoading.progress = 0
        textViewLoading.text = ""
        viewAnimationLoading.pauseAnimation()
        viewAnimationLoading.visibility = View.INVISIBLE
        textViewLoading.visibility = View.GONE
    }

    /**
     * Reuses fromRightAnimation to bring in the ready message and then leaves it in place. The
     * start button becomes usable only from here.
     */
    private fun startExercisesListAnimation() {
        textViewLoading.text = baseContext.getString(R.string.your_training_is_ready)
        fromRightAnimation.target = textViewLoading
        fromRightAnimation.start()
        buttonInitTraining.visibility = View.VISIBLE
        slideAnimation(loadingContainer)

    }

    /**
     * The visibility check keeps a second call from replaying the slide on a container that is
     * already shown.
     */
    private fun slideAnimation(view: View) {
        if (view.visibility != View.VISIBLE) {
            view.startAnimation(slideUpAnimation)
            view.visibility = View.VISIBLE
        }
    }

    /**
     * Releases both hand-built presenters before the base class tears down.
     */
    override fun onDestroy() {
        presenter.destroy()
        filterPresenter.destroy()
        super.onDestroy()
    }
}
