/*
 * Runs a timed training session, either a workout or a single-exercise stopwatch, by starting
 * StopwatchService in the foreground and trading local broadcasts with it. onCreate builds the
 * training context from intent extras (a serialized Workout, or an exercise id loaded through the
 * presenter), or restores one from StopwatchPreferences. Buttons broadcast play, pause, next and
 * previous actions to the service. Each UI broadcast from the service replaces the view model and
 * redraws the screen. The indoors or outdoors choice is stored on the context, and outdoors
 * sessions need fine-location permission, high-accuracy location mode and GPS readings. A
 * SessionsJob is queued with 0 at start, 1 at finish and 2 on leaving, and finishing routes to a
 * summary screen.
 */
package br.com.qualerio.progress.presentation.activity.audio_training

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.StopwatchTrainingContext
import br.com.qualerio.progress.data.model.StopwatchViewModel
import br.com.qualerio.progress.data.model.Workout
import br.com.qualerio.progress.data.preferences.StopwatchPreferences
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.base.showLoadingLayout
import br.com.qualerio.progress.presentation.presenters.ExercisePresenter
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.DateUtils
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import br.com.qualerio.progress.util.extensions.formatMetersDistance
import br.com.qualerio.progress.util.extensions.formatPointsResumed
import br.com.qualerio.progress.util.helpers.StopwatchContextHelper
import br.com.qualerio.progress.util.helpers.TrainingGPSHelper
import br.com.qualerio.progress.util.jobs.SessionsJob
import br.com.qualerio.progress.util.service.StopwatchService

import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.config.Configuration

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_audio_training.*

import timber.log.Timber

/**
 * Holds only the on-screen state; the running session lives in StopwatchService, and a copy of the
 * context is kept in StopwatchPreferences across recreation.
 */
class AudioTrainingActivity : BaseActivity() {

    /**
     * Written into outState on save, but onCreate detects recreation by savedInstanceState being
     * non-null, not by reading this key.
     */
    private val RECREATE_EXTRAS = "recreateExtras"
    private var exerciseId: String = ""
    /**
     * Replaced as a whole by every UI broadcast; isPaused, time, points and progress are all read
     * from the latest copy.
     */
    internal var audioTrainingViewModel: StopwatchViewModel = StopwatchViewModel()
    /**
     * Request code matched again in onRequestPermissionsResult to resume the start flow after the
     * location prompt.
     */
    val MY_PERMISSIONS_REQUEST_LOCATION = 11

    @Inject
    lateinit var stopwatchPreferences: StopwatchPreferences

    /**
     * Null until built from extras, from the presenter callback, or from preferences; while null,
     * isOutdoors() reports true and setIsOutdoors does nothing.
     */
    internal var stopwatchTrainingContext: StopwatchTrainingContext? = null
    private lateinit var broadcastReceiver: BroadcastReceiver
    /**
     * A new JobManager is built on every onCreate, so a recreated instance does not share this
     * field's queue object with the previous one.
     */
    internal lateinit var jobManager: JobManager
    /**
     * True when started with an exercise id, or when a restored context has no workout; it selects
     * the stopwatch paths in start, UI and finish logic.
     */
    internal var isStopwatchMode: Boolean = false
    @Inject lateinit var presenter: ExercisePresenter
    private var isRecreated: Boolean = false
    private lateinit var localBroadcastManager: LocalBroadcastManager

    /**
     * Keys for the service-to-activity broadcast: the intent filter action, the extra holding the
     * sub-action, the sub-action value that triggers a redraw, and the extra holding the
     * serialized view model; EXERCISE_ID_KEY is read from the launch extras.
     */
    companion object {
        const val VIEW_AUDIO_TRAINING_INTENT = "numeeViewAudioTrainingIntent"
        const val VIEW_TRAINING_ACTION = "numeeViewAudioTrainingAction"
        const val VIEW_AUDIO_TRAINING_UPDATE_UI = "numeeViewAudioTrainingUpdateUi"
        const val VIEW_AUDIO_TRAINING_VIEW_MODEL = "numeeViewAudioTrainingViewModel"
        const val EXERCISE_ID_KEY = "stopwatchExerciseId"
    }

    /** Called when the activity is first created. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_audio_training)

        WorkoutApplication.component.inject(this)

        jobManager = JobManager(Configuration.Builder(this).build())

        isRecreated = savedInstanceState != null
        // Both bars use a 0–1000 scale, so a progress value of 500 from the view model draws them
        // half full.
        progressBarAudioTime.max = 1000
        buttonProgressSegmentAudio.max = 1000
        layoutAudioTrainingInit.visibility = View.VISIBLE

        // Launch extras are read only on a fresh start; after recreation the context comes from
        // preferences further down.
        intent.extras?.let {
            if (!isRecreated) {
                // A workout extra takes priority; the exercise id is used only when no workout is
                // present.
                if (it.containsKey("workout")) {
                    val workout = it.getSerializable("workout") as Workout
                    stopwatchTrainingContext = StopwatchTrainingContext(true, workout)
                } else if (it.containsKey(EXERCISE_ID_KEY)) {
                    exerciseId = it.getString(EXERCISE_ID_KEY) ?: ""
                    prepareForStopwatch()
                }
            }
        }

        buttonProgressSegmentAudio.setOnClickListener {
            playPause()
        }
        backImageAudioTraining.setOnClickListener { onBackPressed() }

        buttonPrevious.setOnClickListener {
            sendActionToService(StopwatchService.AUDIO_SERVICE_PREVIOUS)
        }

        buttonNext.setOnClickListener {
            sendActionToService(StopwatchService.AUDIO_SERVICE_NEXT)
        }

        buttonIndoorsAudioTraining.setOnClickListener {
            setIsOutdoors(false)
            updateRunningOption()
        }

        buttonOutdoorsAudioTraining.setOnClickListener {
            setIsOutdoors(true)
            updateRunningOption()
        }

        buttonFinishAudioTraining.setOnClickListener {
            finishTraining()
        }

        buttonStartAudioTraining.setOnClickListener {
            if (this.isOutdoors() && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                    MY_PERMISSIONS_REQUEST_LOCATION
                )
            } else {
                initialize()
            }
        }

        // A stored context overrides anything built from extras and resumes the session directly,
        // picking the mode by whether it carries a workout.
        stopwatchPreferences.getAudioTrainingContext()?.let {
            stopwatchTrainingContext = it
            if (it.workout != null) {
                startAudioTraining()
            } else {
                isStopwatchMode = true
                startStopwatch()
            }
        } ?: run {
            // In stopwatch mode prepareForStopwatch's async callback calls updateRunningOption
            // once the exercise arrives, so it is skipped here.
            if (!isStopwatchMode) {
                updateRunningOption()
            }
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(WorkoutApplication.context)
        // Registered in onResume and unregistered in onStop, so updates arriving while the
        // activity is stopped are not received.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val bundle = intent?.extras
                if (bundle != null) {
                    val action = bundle.getString(VIEW_TRAINING_ACTION, "")
                    // Only the update-UI sub-action is handled; broadcasts without extras or with
                    // other actions are ignored.
                    if (action.isNotEmpty() && action == VIEW_AUDIO_TRAINING_UPDATE_UI) {
                        audioTrainingViewModel = bundle.getSerializable(VIEW_AUDIO_TRAINING_VIEW_MODEL) as StopwatchViewModel
                        updateUI()
                    }
                }
            }
        }
    }

    /**
     * Shared by the start button and a granted location permission, so both paths pick the same
     * mode-specific start.
     */
    private fun initialize() {
        if (isStopwatchMode) {
            startStopwatch()
        } else {
            startAudioTraining()
        }
    }

    /**
     * Sets stopwatch mode before the exercise loads, so onCreate's later checks already see the
     * stopwatch path.
     */
    private fun prepareForStopwatch() {
        isStopwatchMode = true
        if (!isRecreated) {
            showLoadingLayout(true)
            // Loads the exercise asynchronously behind the loading layout; on success the context
            // is built around it, and on error handleRequestError is given a callback that
            // finishes the activity.
            presenter.getExercise(exerciseId, {exercise ->
                stopwatchTrainingContext = StopwatchTrainingContext(true, exercise = exercise)
                updateRunningOption()
                showLoadingLayout(false)
            }, {error ->
                handleRequestError(error, this, false, {
                    finish()
                })
            })
        }
    }

    /**
     * Persists the context so the next onCreate restores it from preferences; a null context
     * triggers the error dialog whose callbacks finish the activity.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        if (stopwatchTrainingContext != null) {
            stopwatchPreferences.saveAudioTrainingContext(stopwatchTrainingContext!!)
        } else {
            handleRequestError(onRetry = {
                finish()
            }, onCancel = { finish() })
        }
        outState.putBoolean(RECREATE_EXTRAS, true)
        super.onSaveInstanceState(outState)
    }

    /**
     * The whole context travels as the init extra; ContextCompat starts the service through the
     * call suited to the running API level.
     */
    private fun startForegroundService() {
        val intent = Intent(this, StopwatchService::class.java)
        intent.putExtra(StopwatchService.AUDIO_SERVICE_INIT, stopwatchTrainingContext)
        ContextCompat.startForegroundService(this, intent)
    }

    /**
     * Clearing preferences here keeps a later onCreate from restoring and resuming a session that
     * has already ended.
     */
    internal fun stopService() {
        stopService(Intent(this, StopwatchService::class.java))
        TrainingGPSHelper.destroy()
        stopwatchPreferences.clear()
    }

    /**
     * Delivered through LocalBroadcastManager, so only receivers in this process registered for
     * AUDIO_SERVICE_INTENT get it.
     */
    private fun sendActionToService(action: String) {
        val intent = Intent()
        intent.action = StopwatchService.AUDIO_SERVICE_INTENT
        intent.putExtra(StopwatchService.AUDIO_SERVICE_ACTION, action)
        LocalBroadcastManager.getInstance(WorkoutApplication.context).sendBroadcast(intent)
    }

    /**
     * True when the app is still subject to battery optimization; below API 24 it returns false,
     * so on API 23 checkBattery shows no dialog.
     */
    private fun checkBatteryOptimized(): Boolean {

        val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager

        val packageName = applicationContext.packageName

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            !powerManager.isIgnoringBatteryOptimizations(packageName)
        } else {
            false
        }
    }

    private fun checkBattery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkBatteryOptimized()) {
                SafeMaterialDialog(this)?.let {
                    it.title(R.string.disable_battery_optimization)
                    it.message(R.string.disable_battery_optimization_message)
                    it.positiveButton(R.string.settings) {
                        // Tries the battery optimization settings list first and, if starting it
                        // throws, opens this app's details settings instead.
                        try {
                            val intent = Intent()
                            intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                            this.startActivity(intent)
                        } catch (e: Exception) {
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.data = Uri.parse("package:" + this.packageName)
                            this.startActivity(intent)
                        }

                    }
                    it.negativeButton(R.string.cancel)
                }?.show()
            }
        }
    }

    private fun updateUI() {
        // In stopwatch mode only the name, time, points and play icon are refreshed; the progress
        // bars are updated only for workouts.
        runOnUiThread {
            var nameExercise = ""
            if (isStopwatchMode) {
                nameExercise = audioTrainingViewModel.nameExercise
            } else {
                buttonProgressSegmentAudio.progress = audioTrainingViewModel.progressSegment
                progressBarAudioTime.progress = audioTrainingViewModel.progressTotal
                nameExercise = audioTrainingViewModel.nameSegment
            }
            textSegmentName.text = nameExercise
            // time is in milliseconds, the same unit totalDurationInSeconds divides by 1000.
            textAudioTime.text = DateUtils.getDurationBreakdown(audioTrainingViewModel.time)
            textPoints.text = audioTrainingViewModel.points.formatPointsResumed(this)
            updatePlayPauseButton()
        }
    }

    private fun isPaused() = audioTrainingViewModel.isPaused

    private fun setIsPaused(isPaused: Boolean) {
        audioTrainingViewModel.isPaused = isPaused
    }

    /**
     * Only asks the service to change state; the icon flips when the service sends back a view
     * model with the new isPaused value.
     */
    private fun playPause() {
        if (!isPaused()) {
            sendActionToService(StopwatchService.AUDIO_SERVICE_PAUSE)
        } else {
            sendActionToService(StopwatchService.AUDIO_SERVICE_PLAY)
        }
    }

    private fun updatePlayPauseButton() {
        val icon = if (isPaused()) ContextCompat.getDrawable(this, R.drawable.ic_noun_play_audio) else ContextCompat.getDrawable(this, R.drawable.ic_noun_pause_audio)
        imageButtonPlay.setImageDrawable(icon)
    }

    /**
     * Finishing needs confirmation; the positive button closes the dialog before building the
     * summary.
     */
    private fun finishTraining() {
        SafeMaterialDialog(this)?.let {
            it.title(R.string.finish)
            it.message(R.string.finish_audio_training)
            it.cancelable(true)
            it.positiveButton(R.string.yes) {
                it.dismiss()
                prepareToFinish()
            }
        }?.show()
    }

    internal fun prepareToFinish() {
        // In stopwatch mode the type is "stopwatch" and both the session key and the exercise id
        // are the exercise's id; for workouts they are trainingId, workout id and workout
        // exerciseId, and any missing value becomes an empty string.
        val trainingType = if (isStopwatchMode) "stopwatch" else (stopwatchTrainingContext?.workout?.trainingId ?: "")
        val sessionKey = if (isStopwatchMode) (stopwatchTrainingContext?.exercise?.id ?: "") else (stopwatchTrainingContext?.workout?.id ?: "")
        val exerciseId = if (isStopwatchMode) (stopwatchTrainingContext?.exercise?.id ?: "") else (stopwatchTrainingContext?.workout?.exerciseId ?: "")

        // Queues the finish record (first argument 1) with the duration in whole seconds, e.g.
        // time 125400 ms gives 125.
        jobManager.addJobInBackground(
            SessionsJob(
                1,
                trainingType,
                sessionKey,
                System.currentTimeMillis(),
                totalDurationInSeconds(audioTrainingViewModel.time)
            )
        )

        val bundle = Bundle()
        bundle.putLong(MapResumeActivity.AUDIO_DURATION_EXTRAS, audioTrainingViewModel.time)
        bundle.putString(MapResumeActivity.AUDIO_EXERCISE_ID, exerciseId)
        // Points are taken from the text already shown, so the summary receives the formatted
        // value rather than the raw number.
        bundle.putString(MapResumeActivity.AUDIO_POINTS_EXTRAS, textPoints.text.toString())

        // Outdoors adds distance, simplified GPS coordinates and average speed; both branches
        // route to the same "audio_training_map" destination.
        if (this.isOutdoors()) {
            bundle.putInt(MapResumeActivity.AUDIO_DISTANCE_EXTRAS, TrainingGPSHelper.getDistance())
            bundle.putSerializable(MapResumeActivity.AUDIO_LOCATIONS_EXTRAS, ArrayList(TrainingGPSHelper.getSimplifiedCoordinates()))
            bundle.putFloat(MapResumeActivity.AUDIO_AVERAGE_SPEED_EXTRAS, TrainingGPSHelper.getAverageSpeed())
            Router.route(this, "audio_training_map", bundle)
        } else {
            Router.route(this, "audio_training_map", bundle)
        }
        // The service and GPS are stopped only after the GPS values have been copied into the
        // bundle above.
        stopService()
        finish()
    }

    /**
     * Integer division truncates: 1999 ms becomes 1 second, and anything under 1000 ms becomes 0.
     */
    internal fun totalDurationInSeconds(time: Long): Int {
        return (time / 1000).toInt()
    }

    /**
     * Leaving asks for confirmation, then clears preferences before StopwatchContextHelper.clear;
     * its first callback queues the leave record (first argument 2), stops the service and
     * finishes, and its second calls onBackPressed on the dialog.
     */
    override fun onBackPressed() {
        SafeMaterialDialog(this)?.let {
            it.title(R.string.leave_workout)
            it.message(R.string.leave_workout_message)
            it.cancelable(true)
            it.positiveButton(R.string.yes) {
                stopwatchPreferences.clear()
                StopwatchContextHelper.clear({
                    val trainingType = if (isStopwatchMode) "stopwatch" else (stopwatchTrainingContext?.workout?.trainingId ?: "")
                    val sessionKey = if (isStopwatchMode) (stopwatchTrainingContext?.exercise?.id ?: "") else (stopwatchTrainingContext?.workout?.id ?: "")
                    jobManager.addJobInBackground(
                        SessionsJob(
                            2,
                            trainingType,
                            sessionKey,
                            System.currentTimeMillis(),
                            totalDurationInSeconds(audioTrainingViewModel.time)
                        )
                    )
                    stopService()
                    finish()
                }, { _ ->
                    it.onBackPressed()
                })
            }
        }?.show()
    }

    private fun updateRunningOption() {
        // Both buttons are reset to the off style first, so exactly one ends up highlighted; with
        // a null context the outdoors one is chosen.
        StopwatchContextHelper.clear()
        buttonOutdoorsAudioTraining.background = ContextCompat.getDrawable(this, R.drawable.shape_wkt_button_option_off)
        buttonOutdoorsAudioTraining.setTextColor(ContextCompat.getColor(this, R.color.my_secondary_text))
        buttonIndoorsAudioTraining.background = ContextCompat.getDrawable(this, R.drawable.shape_wkt_button_option_off)
        buttonIndoorsAudioTraining.setTextColor(ContextCompat.getColor(this, R.color.my_secondary_text))
        if (this.isOutdoors()) {

            // Prompts about battery optimization whenever outdoors is selected, including on the
            // initial display.
            checkBattery()

            textRunningDescription.text = resources.getString(R.string.running_mode_description_outdoors)
            imageRunningMode.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_noun_park))
            buttonOutdoorsAudioTraining.background = ContextCompat.getDrawable(this, R.drawable.shape_wkt_button_option_on)
            buttonOutdoorsAudioTraining.setTextColor(ContextCompat.getColor(this, R.color.almost_black))
        } else {
            textRunningDescription.text = resources.getString(R.string.running_mode_description_indoors)
            imageRunningMode.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_noun_treadmill))
            buttonIndoorsAudioTraining.background = ContextCompat.getDrawable(this, R.drawable.shape_wkt_button_option_on)
            buttonIndoorsAudioTraining.setTextColor(ContextCompat.getColor(this, R.color.almost_black))
        }
    }

    private fun isOutdoors(): Boolean {
        return stopwatchTrainingContext?.isOutdoors ?: true
    }

    private fun setIsOutdoors(isOutdoors: Boolean) {
        stopwatchTrainingContext?.isOutdoors = isOutdoors
    }

    private fun startStopwatch() {
        // Stopwatch sessions have no segments, so the next and previous controls are hidden.
        buttonNext.visibility = View.GONE
        imageNext.visibility = View.GONE
        buttonPrevious.visibility = View.GONE
        imagePrevious.visibility = View.GONE

        // Unlike startAudioTraining, a null context here takes the indoors branch, because the
        // check is made on the context directly rather than through isOutdoors().
        if (stopwatchTrainingContext != null && stopwatchTrainingContext!!.isOutdoors) {
            // With location off, the init layout stays visible and isLocationEnabled shows its
            // dialog, so the user can press start again after enabling it.
            if (isLocationEnabled()) {
                layoutAudioTrainingInit.visibility = View.GONE
                initUpdateSpeed()
                // On recreation only the views and GPS listener are set up again; the start record
                // and the service start run once per fresh session.
                if (!isRecreated) {
                    Analytics.customEvent("stopwatch_outdoors")
                    jobManager.addJobInBackground(
                        SessionsJob(
                            0,
                            "stopwatch",
                            stopwatchTrainingContext?.exercise?.id ?: "",
                            System.currentTimeMillis()
                        )
                    )
                    startForegroundService()
                }
            }
        } else {
            textDistance.visibility = View.GONE
            layoutOutdoors.visibility = View.GONE
            layoutAudioTrainingInit.visibility = View.GONE
            if (!isRecreated) {
                Analytics.customEvent("stopwatch_indoors")
                jobManager.addJobInBackground(
                    SessionsJob(
                        0,
                        "stopwatch",
                        stopwatchTrainingContext?.exercise?.id ?: "",
                        System.currentTimeMillis()
                    )
                )
                startForegroundService()
            }
        }
    }

    private fun startAudioTraining() {
        // Goes through isOutdoors(), so a missing context counts as outdoors and requires location
        // here.
        if (this.isOutdoors()) {
            if (isLocationEnabled()) {
                layoutAudioTrainingInit.visibility = View.GONE
                initUpdateSpeed()
                // Same once-per-fresh-session rule as the stopwatch, with the workout's trainingId
                // and id as type and key.
                if (!isRecreated) {
                    Analytics.customEvent("audio_workout_outdoors")
                    jobManager.addJobInBackground(
                        SessionsJob(
                            0,
                            stopwatchTrainingContext?.workout?.trainingId ?: "",
                            stopwatchTrainingContext?.workout?.id ?: "",
                            System.currentTimeMillis()
                        )
                    )
                    startForegroundService()
                }
            }
        } else {
            textDistance.visibility = View.GONE
            layoutOutdoors.visibility = View.GONE
            layoutAudioTrainingInit.visibility = View.GONE
            if (!isRecreated) {
                Analytics.customEvent("audio_workout_indoors")
                jobManager.addJobInBackground(
                    SessionsJob(
                        0,
                        stopwatchTrainingContext?.workout?.trainingId ?: "",
                        stopwatchTrainingContext?.workout?.id ?: "",
                        System.currentTimeMillis()
                    )
                )
                startForegroundService()
            }
        }
    }

    private fun initUpdateSpeed() {
        Timber.tag("GPS_MANAGER").d("initUpdateSpeed")
        gpsStatus.setImageResource(R.drawable.ic_on_gps)
        // Each GPS callback writes the speed text as given and formats the distance in meters.
        TrainingGPSHelper.startListen { speed, distance ->
            textSpeed.text = speed
            textDistance.text = distance.formatMetersDistance(this)
        }
    }

    private fun isLocationEnabled(): Boolean {
        var isEnabled = false
        try {
            val locationMode = Settings.Secure.getInt(this.contentResolver, Settings.Secure.LOCATION_MODE)
            // Only high-accuracy mode counts as enabled, so battery-saving or device-only modes
            // are treated as off; if reading the setting throws, the result stays false.
            isEnabled = !(locationMode == Settings.Secure.LOCATION_MODE_OFF || locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
        } catch (e: Exception) {  }

        // The dialog offers the location settings screen, and the caller still receives false and
        // does not start.
        if (!isEnabled) {
            SafeMaterialDialog(this)?.let {
                it.title(R.string.gps)
                it.message(R.string.gps_is_inactive_message)
                it.cancelable(true)
                it.positiveButton(R.string.yes) {
                    val locationIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(locationIntent)
                    it.dismiss()
                }
            }?.show()
        }
        return isEnabled
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_LOCATION ->
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                    initialize()
                } else {
                    gpsStatus.setImageResource(R.drawable.ic_off_gps)
                }
        }
    }

    override fun onResume() {
        super.onResume()
        localBroadcastManager.registerReceiver(broadcastReceiver, IntentFilter(VIEW_AUDIO_TRAINING_INTENT))
    }

    override fun onStop() {
        super.onStop()
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
    }

}
