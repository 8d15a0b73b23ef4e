/*
 * Runs a foreground stopwatch for a training session, either a segmented workout or a single
 * exercise, built from a StopwatchTrainingContext passed in the start intent and optionally
 * restored from a saved StopwatchContext. After onStartCommand sets things up, a java.util.Timer
 * ticks every 50 ms. Each tick advances the clocks, picks the current segment, fires audio
 * triggers, refreshes the notification, broadcasts a StopwatchViewModel to the screen and saves
 * the state about every 4 seconds. Broadcasts carrying AUDIO_SERVICE_INTENT drive play/pause and
 * segment skipping. When the session is outdoors, fused location fixes feed TrainingGPSHelper. The
 * timer thread and the main thread both read and write the same clock and pause fields.
 */
package br.com.qualerio.progress.util.service

import android.Manifest
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.WorkManager

import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.model.AudioWorkoutSegment
import br.com.qualerio.progress.data.model.Exercise
import br.com.qualerio.progress.data.model.GpsContext
import br.com.qualerio.progress.data.model.StopwatchContext
import br.com.qualerio.progress.data.model.StopwatchContextType
import br.com.qualerio.progress.data.model.StopwatchTrainingContext
import br.com.qualerio.progress.data.model.StopwatchViewModel
import br.com.qualerio.progress.data.model.Workout
import br.com.qualerio.progress.data.preferences.StopwatchPreferences
import br.com.qualerio.progress.presentation.activity.audio_training.AudioTrainingActivity
import br.com.qualerio.progress.presentation.activity.audio_training.AudioTrainingHandler
import br.com.qualerio.progress.util.DateUtils
import br.com.qualerio.progress.util.TrainingNotificationHelper
import br.com.qualerio.progress.util.gps.WktLocation
import br.com.qualerio.progress.util.helpers.StopwatchContextHelper
import br.com.qualerio.progress.util.helpers.TrainingGPSHelper

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task

import java.util.Timer
import java.util.TimerTask

import javax.inject.Inject

import timber.log.Timber

class StopwatchService : Service() {
    private lateinit var mServiceHandler: Handler
    private lateinit var notificationHelper: TrainingNotificationHelper
    /**
     * Lets setup run once per service instance, even though every start command reaches
     * onStartCommand; onDestroy clears it again.
     */
    private var isInitialized = false
    private var audioTrainingContext: StopwatchTrainingContext? = null
    /**
     * Milliseconds of running time added up since the last save; saveStopwatchContext resets it to
     * zero.
     */
    private var contextUpdateTimer = 0L
    private lateinit var localBroadcastManager: LocalBroadcastManager
    private lateinit var broadcastReceiver: BroadcastReceiver
    private var currentSegment: AudioWorkoutSegment? = null
    /**
     * Set when a restored context was running, so that the first playPause call keeps it running
     * instead of pausing it.
     */
    private var resume = false
    private var workout: Workout? = null
    private val manager: WorkManager by lazy {
        WorkManager.getInstance(this)
    }
    private var exercise: Exercise? = null
    private var isOutdoors: Boolean = false
    @Inject
    lateinit var stopwatchPreferences: StopwatchPreferences

    private val TAG_AS = "AUDIO_PLAYER_SERVICE"

    /**
     * Stopwatch View Model sent to the view
     */
    private var stopWatchTrainingViewModel =
        StopwatchViewModel()

    private val gpsManager = TrainingGPSHelper

    private val audioTrainingHandler = AudioTrainingHandler

    /**
     * Timer
     */
    private val timer = Timer()
    private var updateTask: TimerTask? = null

    /**
     * realTime counts only running wall-clock time and drives points; currentTime is the position
     * in the workout, which rewindSegment and forwardSegment can move.
     */
    private var realTime: Long = 0
    private var currentTime: Long = 0

    /**
     * Wall-clock time of the last running tick. playPause resets it on resume, so time spent
     * paused is never added to either clock.
     */
    private var lastSystemTime: Long = 0
    /**
     * Starts paused, so the playPause call inside startUpdatingCallbackWithPosition on a fresh
     * start falls into its play branch.
     */
    private var isPaused = true

    private var points: Int = 0

    private val PLAYBACK_POSITION_REFRESH_INTERVAL_MS = 50L

    companion object {
        const val AUDIO_SERVICE_INTENT = "numeeAudioServiceIntent"
        const val AUDIO_SERVICE_ACTION = "numeeAudioServiceAction"
        const val AUDIO_SERVICE_PREVIOUS = "numeeAudioServicePrevious"
        const val AUDIO_SERVICE_PAUSE = "numeeAudioServicePause"
        const val AUDIO_SERVICE_PLAY = "numeeAudioServicePlay"
        const val AUDIO_SERVICE_NEXT = "numeeAudioServiceNext"
        const val AUDIO_SERVICE_INIT = "numeeAudioServiceInit"
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        // The flag is checked before the intent is read, so a later start command with new extras
        // does not change a session that is already running.
        if (!isInitialized) {
            isInitialized = true
            Timber.tag(TAG_AS).d("Initialized")

            val extras = intent?.extras
            // Without a usable StopwatchTrainingContext there is nothing to time, so the service
            // stops itself at once.
            if (extras != null && extras.containsKey(AUDIO_SERVICE_INIT) && extras.getSerializable(AUDIO_SERVICE_INIT) != null) {
                audioTrainingContext = extras.getSerializable(AUDIO_SERVICE_INIT) as StopwatchTrainingContext
                isOutdoors = audioTrainingContext?.isOutdoors ?: false
                workout = audioTrainingContext?.workout
                exercise = audioTrainingContext?.exercise

                // Restoring after reading the intent lets saved clocks, pause state, segment and
                // GPS totals replace the defaults. A missing or null saved field keeps the current
                // value.
                StopwatchContextHelper.getSavedContext()?.apply {
                    Timber.tag(TAG_AS).d("Initialized from Realm!")
                    realTime?.let { this@StopwatchService.realTime = it}
                    currentTime?.let { this@StopwatchService.currentTime = it }
                    lastSystemTime?.let { this@StopwatchService.lastSystemTime = it}
                    // For example, a saved running state (isPaused false) sets resume to true, so
                    // the first tick continues the session.
                    isPaused?.let { this@StopwatchService.isPaused = it; resume = !it }
                    currentSegment?.let { this@StopwatchService.currentSegment = it }
                    gpsContext?.let { gpsManager.updateContext(it) }
                }

                // start GPS
                if (!isOutdoors) {
                    // Indoor sessions clear any GPS state in the helper, including what was just
                    // restored. Outdoor sessions seed the helper with a one-off last-known fix.
                    gpsManager.destroy()
                } else {
                    getLastLocation()
                }

                startUpdatingCallbackWithPosition()
            } else {
                stopForeground(true)
                stopSelf()
            }
        }
        // With START_REDELIVER_INTENT, if the system kills the service it restarts it with the
        // same intent, so the extras are there again for setup.
        return START_REDELIVER_INTENT
    }

    /**
     * The timer always passes its real tick delay, so the 3000 default applies only to callers
     * that omit it. At 50 ms ticks, a save happens roughly every 80 running ticks. Paused ticks
     * never call this.
     */
    private fun periodicSaveStopwatchContext(
        elapsedTime: Long = 3000
    ) {
        contextUpdateTimer += elapsedTime
        if (contextUpdateTimer >= 4000) {
            saveStopwatchContext()
        }
    }

    private fun saveStopwatchContext() {
        audioTrainingContext?.let { stopwatchPreferences.saveAudioTrainingContext(it) }
        contextUpdateTimer = 0L
        // A workout reports its own exerciseId, and a bare exercise reports its id. Both are null
        // when neither is set.
        val finalExerciseId = if(workout != null) {
            workout?.exerciseId
        } else {
            exercise?.id
        }
        val gpsContext = GpsContext(
            gpsManager.getDistance(),
            gpsManager.getSpeedList(),
            gpsManager.getCoordinates()
        )

        // The state is always saved as IN_PROGRESS along with GPS totals, clocks and points, which
        // is what onStartCommand reads back through getSavedContext.
        StopwatchContextHelper.saveContext(
            StopwatchContext(
                gpsContext,
                isPaused,
                lastSystemTime,
                currentTime,
                realTime,
                currentSegment,
                StopwatchContextType.IN_PROGRESS,
                workout?.id,
                finalExerciseId,
                isOutdoors,
                points
            )
        )
    }

    override fun onCreate() {
        super.onCreate()
        WorkoutApplication.component.inject(this)
        // Gives the service a Handler on its own background looper. In the code here, its queue is
        // only cleared in onDestroy.
        val serviceThread =
            HandlerThread("LocationUpdatesServiceTag")
        serviceThread.start()
        val serviceLooper = serviceThread.looper
        mServiceHandler =
            Handler(serviceLooper)
        notificationHelper = TrainingNotificationHelper(WorkoutApplication.context)
        localBroadcastManager = LocalBroadcastManager.getInstance(WorkoutApplication.context)
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val extras = intent?.extras
                if (extras != null) {
                    // A missing action becomes an empty string and is ignored. PLAY and PAUSE both
                    // map to playPause, which toggles whatever the current state is.
                    val action = extras.getString(AUDIO_SERVICE_ACTION, "")
                    if (action.isNotEmpty()) {
                        when (action) {
                            AUDIO_SERVICE_PLAY -> {
                                playPause()
                            }
                            AUDIO_SERVICE_PAUSE -> {
                                playPause()
                            }
                            AUDIO_SERVICE_PREVIOUS -> {
                                rewindSegment()
                            }
                            AUDIO_SERVICE_NEXT -> {
                                forwardSegment()
                            }
                        }
                    }
                }
            }
        }
        localBroadcastManager.registerReceiver(
            broadcastReceiver,
            IntentFilter(AUDIO_SERVICE_INTENT)
        );
    }

    /**
     * Skipping works only while running. It moves currentTime to the previous segment's startAt
     * and leaves realTime and points alone. On the next tick, lastTime equals that startAt and
     * currentTime has moved past it, so the tick selects the segment and fires any trigger at that
     * position.
     */
    fun rewindSegment() {
        if (!isPaused) {
            workout?.segments?.let {
                val currentIndex = it.indexOf(currentSegment)
                // The first segment has no predecessor, so the call does nothing. A currentSegment
                // missing from the list gives index -1.
                if (currentIndex == 0) return@let

                try {
                    currentTime = it[currentIndex - 1].startAt
                } catch (e: ArrayIndexOutOfBoundsException) {
                    currentTime = it[0].startAt
                }
            }
        }
    }

    /**
     * Mirrors rewindSegment: it jumps currentTime to the next segment's startAt, and does nothing
     * on the last segment.
     */
    fun forwardSegment() {
        if (!isPaused) {
            workout?.segments?.let {
                val currentIndex = it.indexOf(currentSegment)
                if (currentIndex == it.size-1) return@let
                try {
                    currentTime = it[currentIndex + 1].startAt
                } catch (e: ArrayIndexOutOfBoundsException) {
                    currentTime = it[0].startAt
                }

            }
        }
    }

    private fun startUpdatingCallbackWithPosition() {
        // The notification title uses the first segment's title for a workout, or the exercise
        // name otherwise, and falls back to an empty string.
        val name = if(workout != null) {
            workout?.segments?.first()?.title ?: ""
        } else {
            exercise?.name ?: ""
        }
        notificationHelper.createNotification(
            name,
            AudioTrainingActivity()
        )
        // Promotes the service to the foreground with the notification that later ticks update.
        startForeground(notificationHelper.id, notificationHelper.notification)

        if (isOutdoors) {
            requestLocationUpdates()
        }

        // Creating the task only once keeps repeated calls from replacing a task that is already
        // scheduled.
        if (updateTask == null)
            updateTask = object : TimerTask() {
                override fun run() {

                    // While paused, the tick only redraws. lastSystemTime is not advanced, and
                    // playPause resets it when the session resumes.
                    if (isPaused) {
                        updateUI()
                        return
                    }

                    val lastTime = currentTime
                    val now = System.currentTimeMillis()
                    // Uses the measured gap, not the nominal 50 ms, so a late tick still adds its
                    // real elapsed time.
                    val delay = now - lastSystemTime
                    lastSystemTime = now
                    currentTime += delay
                    realTime += delay
                    // save context every 4 sec
                    periodicSaveStopwatchContext(delay)
                    workout?.let {
                        // The window is half-open, from lastTime up to but not including
                        // currentTime. For example, with lastTime 59,980 and a 50 ms delay,
                        // currentTime becomes 60,030, so a segment starting at 60,000 is picked.
                        // The next tick's window begins at 60,030 and does not pick it again. Only
                        // the first match is taken.
                        val segment = it.segments?.firstOrNull { lastTime <= it.startAt && it.startAt < currentTime }
                        if (segment != null) {
                            currentSegment = segment
                        }
                        val trigger = it.triggers?.firstOrNull { lastTime <= it.startAt && it.startAt < currentTime }
                        if (trigger != null) {
                            // The player is used on the main thread, like its play and pause calls;
                            // ExoPlayer refuses calls from this timer thread.
                            Handler(Looper.getMainLooper()).post { audioTrainingHandler.setTrack(trigger.url) }
                        }
                    }

                    updateUI()
                }
            }

        // Every startup path reaches the play branch here: fresh and restored-paused states
        // through isPaused, and a restored-running state through resume.
        playPause()

        timer.scheduleAtFixedRate(
            updateTask,
            0,
            PLAYBACK_POSITION_REFRESH_INTERVAL_MS
        )
    }

    private fun stopUpdatingCallbackWithPosition() {
        // A cancelled java.util.Timer cannot schedule tasks again, so the stopwatch cannot restart
        // within this service instance.
        timer.cancel()
        updateTask = null
    }

    private fun playPause() {
        // resume overrides a running state once, so the restore path plays instead of pausing.
        // Audio is paused or played only for workouts.
        if (!isPaused && !resume) {
            workout?.let { audioTrainingHandler.pause() }
            isPaused = true
        } else {
            resume = false
            lastSystemTime = System.currentTimeMillis()
            workout?.let { audioTrainingHandler.play() }
            isPaused = false
        }
    }

    /**
     * Update Stopwatch Activity UI thru Intent Action and Broadcast Manager
     */
    private fun updateUI() {
        if(workout != null) {
            updateWorkoutUi()
        } else{
            updateExerciseUi()
        }

        sendActionToView(
            "numeeViewAudioTrainingUpdateUi",
            stopWatchTrainingViewModel
        )
    }

    private fun updateExerciseUi() {
        // This runs only when there is no workout, so the multiplier here is always 1.
        val exerciseMultiplier = workout?.multiplier ?: 1

        // Points are whole minutes of realTime times the multiplier. For example, 150,000 ms gives
        // 150 s, then 2 whole minutes, so 2 points.
        points = ((realTime / 1000 / 60) * exerciseMultiplier).toInt()

        stopWatchTrainingViewModel.nameExercise = exercise?.name ?: ""
        stopWatchTrainingViewModel.time = realTime
        stopWatchTrainingViewModel.points = points
        stopWatchTrainingViewModel.isPaused = isPaused

        Timber.tag("TrainingNotificationLog").d("SERVICE updateExerciseUi")
        notificationHelper.updateNotification(
            DateUtils.getDurationBreakdown(realTime),
            "$points pts",
            stopWatchTrainingViewModel.nameExercise
        )
    }

    private fun updateWorkoutUi() {
        // Defaults of 1 keep the divisions below from dividing by zero when no segment or workout
        // value exists. A missing segment start falls back to currentTime, which makes segment
        // progress 0.
        val currentSegmentDuration = currentSegment?.duration ?: 1
        val currentSegmentStartAt = currentSegment?.startAt
            ?: currentTime
        val workoutMultiplier = workout?.multiplier ?: 1
        val workoutDuration = workout?.duration ?: 1
        points = ((realTime / 1000 / 60) * workoutMultiplier).toInt()

        /**
         * Progress
         */
        // Set progress for title from whole workout
        stopWatchTrainingViewModel.progressTotal =
            ((currentTime * 1000) / workoutDuration).toInt()

        /**
         * Uptime
         */
        stopWatchTrainingViewModel.time = realTime
        stopWatchTrainingViewModel.points = points
        stopWatchTrainingViewModel.isPaused = isPaused

        /**
         * Current segment Workout
         */
        currentSegment?.let {
            // Set name segment from currentSegment
            stopWatchTrainingViewModel.nameSegment = it.title ?: ""
            // Set progress segment from currentSegment
            stopWatchTrainingViewModel.progressSegment =
                (((currentTime - currentSegmentStartAt) * 1000) / currentSegmentDuration).toInt()
            Timber.tag("TrainingNotificationLog").d("SERVICE updateWorkoutUi")
            notificationHelper.updateNotification(
                DateUtils.getDurationBreakdown(realTime),
                "$points pts",
                stopWatchTrainingViewModel.nameSegment
            )
        } ?: run {
            Timber.tag("TrainingNotificationLog").d("SERVICE updateWorkoutUi NULL")
            notificationHelper.updateNotification(
                DateUtils.getDurationBreakdown(realTime),
                "$points pts"
            )
        }

    }

    /**
     * Send action to the view through the local broadcast manager
     */
    private fun sendActionToView(
        action: String,
        viewModel: StopwatchViewModel
    ) {
        // The screen listens on this intent action and reads the action string and view model from
        // these extras. The same view model instance is filled and sent on every tick.
        val intent = Intent("numeeViewAudioTrainingIntent")
        intent.putExtra("numeeViewAudioTrainingAction", action)
        intent.putExtra("numeeViewAudioTrainingViewModel", viewModel)
        LocalBroadcastManager.getInstance(WorkoutApplication.context).sendBroadcast(intent)
    }

    /**
     * Returning null means the service only works when started, never when bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Provides access to the Fused Location Provider API.
     */
    private val mFusedLocationClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(this)
    }

    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    private val mLocationRequest: LocationRequest by lazy {
        // Asks for a fix every 6 s and accepts one as often as every 3 s, at high accuracy.
        LocationRequest().setInterval(6000)
            .setFastestInterval(3000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
    }

    /**
     * Callback for changes in location.
     */
    private val mLocationCallback: LocationCallback by lazy {
        object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                // Only the newest location in each batch is used.
                onNewLocation(locationResult.lastLocation)
            }
        }
    }

    /**
     * Log tag for location updates.
     */
    private val TAG = "GPSWKT"

    /**
     * Key used in the preferences to store whether location updates are requested. Its value is a boolean.
     */
    private val KEY_REQUESTING_LOCATION_UPDATES = "KEY_REQUESTING_LOCATION_UPDATES"

    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("wktgps", Context.MODE_PRIVATE)
    }

    /**
     * Util - Returns the current state of the permissions needed.
     */
    private val hasLocationPermission: Boolean
        get() {
            return ContextCompat.checkSelfPermission(
                WorkoutApplication.context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                        WorkoutApplication.context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Records in the "wktgps" preferences whether updates are currently requested.
     */
    private fun setRequestingLocationUpdates(requestingLocationUpdates: Boolean) {
        prefs.edit()
            .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
            .apply()
    }

    /**
     * Requests start of location updates.
     */
    private fun requestLocationUpdates() {
        // The flag is set before the request and set back to false if the request throws a
        // SecurityException. It is called from the start command, so Looper.myLooper() is that
        // thread's looper and callbacks arrive there.
        setRequestingLocationUpdates(true)

        try {
            mFusedLocationClient.requestLocationUpdates(
                mLocationRequest,
                mLocationCallback, Looper.myLooper()
            )
        } catch (unlikely: SecurityException) {
            setRequestingLocationUpdates(false)
        }

    }

    /**
     * Requests removal of location updates.
     */
    private fun removeLocationUpdates() {
        // The flag stays true if removal throws, which matches the updates still being active.
        try {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback)
            setRequestingLocationUpdates(false)
        } catch (unlikely: SecurityException) {
            setRequestingLocationUpdates(true)
        }
    }

    /**
     * Gets the most recent location currently available, which may be null
     * when a location is not available.
     */
    private fun getLastLocation() {
        try {
            // This is a one-off async read. A successful non-null result goes through the same
            // onNewLocation path as live updates, and anything else only logs a warning.
            mFusedLocationClient.lastLocation
                .addOnCompleteListener { task: Task<Location> ->
                    if (task.isSuccessful && task.result != null) {
                        task.result?.let { onNewLocation(it) }
                    } else {
                        Timber.tag(TAG).w(
                            "Failed to get location."
                        )
                    }
                }
        } catch (unlikely: SecurityException) {
            Timber.tag(TAG).d(
                "Lost location permission." + unlikely
            )
        }
    }

    internal fun onNewLocation(location: Location) {

        // Fixes that arrive while paused are dropped, so distance and speed grow only while the
        // stopwatch runs.
        if (!isPaused) {
            Timber.tag(TAG).d(
                "SUCCESS!!! -> " + location.latitude + "," + location.longitude
            )

            TrainingGPSHelper.updateSpeedAndDistance(WktLocation(location, true))

        }
    }

    /**
     * Location updates and background work are stopped first. The receiver is unregistered before
     * the timer is cancelled, so control broadcasts cannot act on a stopwatch that is being torn
     * down.
     */
    override fun onDestroy() {
        removeLocationUpdates()
        manager.cancelAllWork()
        stopForeground(true)
        isInitialized = false

        localBroadcastManager.unregisterReceiver(broadcastReceiver)
        stopUpdatingCallbackWithPosition()
        // Audio and the notification are released after the timer stops, so no later tick uses
        // them.
        audioTrainingHandler.release()

        /**
         * Remove the notification as well
         */
        Timber.tag("TrainingNotificationLog").d("SERVICE destroy")
        notificationHelper.destroyNotification()
        mServiceHandler.removeCallbacksAndMessages(null)

        super.onDestroy()
    }
}
