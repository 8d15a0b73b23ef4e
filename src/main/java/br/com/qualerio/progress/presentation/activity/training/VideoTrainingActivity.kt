/*
 * Plays a workout as one playlist of streamed HLS exercise videos and shows rest items as
 * countdown overlays between them. onCreate reads the Workout from the intent and calls
 * loadWorkout either at once or after the start button, depending on the workout type branch.
 * loadWorkout fills workoutItemList and restList so that index i in both matches player window i,
 * then starts playback, the 100 ms UI timer and a start session job. The player listener switches
 * item labels, opens rests, and drives the shared stopwatch, pause dialog and end of training. The
 * stopwatch counts only time on points-counting items, and it stays paused during rests and
 * buffering.
 */
package br.com.qualerio.progress.presentation.activity.training

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.widget.Button

import br.com.qualerio.progress.R
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.Workout
import br.com.qualerio.progress.data.model.WorkoutItem
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.enterToFullScreenMode
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.DateUtils
import br.com.qualerio.progress.util.Stopwatch
import br.com.qualerio.progress.util.extensions.formatSecondsToMostSignificant
import br.com.qualerio.progress.util.jobs.ContentJob
import br.com.qualerio.progress.util.jobs.SessionsJob

import com.afollestad.materialdialogs.MaterialDialog
import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.config.Configuration
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.google.android.exoplayer2.util.Util

import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_video_training.*

import timber.log.Timber

class VideoTrainingActivity : BaseActivity() {

    /**
     * Separate player for the short beep sound; it is built in onCreate from a raw resource and
     * replayed from the start on each trigger.
     */
    private var beep: SimpleExoPlayer? = null
    /**
     * Set when a beep starts and cleared only once a tick falls outside a final three-second
     * window, so the 100 ms ticks inside that window sound one beep, not thirty.
     */
    var beepLock = false

    /**
     * Last window index seen in onTracksChanged. A rest is shown only when the index stays the
     * same or grows; moving back only updates this value.
     */
    var lastWindowIndex = 0

    lateinit var player: ExoPlayer
    private lateinit var bandwidthMeter: DefaultBandwidthMeter
    private lateinit var dataSourceFactory: DefaultHttpDataSourceFactory
    private var countDownTimer: CountDownTimer? = null
    lateinit var workout: Workout
    var countPoints = false
    var buffering = false
    lateinit var jobManager: JobManager
    /**
     * Starts at 1, so the percentage division in updateProgressPoints never divides by zero.
     * Counted items of 30 s and 60 s give 91.
     */
    private var totalWorkoutsTime = 1

    /**
     * Period in ms of both the UI timer and the rest countdown ticks.
     */
    private val fixedStep: Long = 100

    private val videoTrainingTag = "videoTrainingTag"
    var inRest = false

    private val restHandler = Handler()
    /**
     * A single java.util.Timer, cancelled in onDestroy; once cancelled it cannot be scheduled
     * again.
     */
    private val timer = Timer()

    /**
     * Index-aligned with workoutItemList. Each entry holds the rest item just before that exercise
     * in workout.items, or null.
     */
    private val restList: MutableList<WorkoutItem?> = ArrayList()
    val workoutItemList: MutableList<WorkoutItem> = ArrayList()

    /**
     * Accumulates training time for points and the progress bar. pauseOnStreaming and
     * resumeOnStreaming decide when it runs.
     */
    val stopwatch = Stopwatch()
    /**
     * Formats points with one decimal place, e.g. 3 becomes "3.0".
     */
    private val decimalFormat = DecimalFormat("0.0")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_training)

        enterToFullScreenMode()

        // Session jobs from this screen are queued in the background on this JobManager.
        jobManager = JobManager(Configuration.Builder(this).build())

        // Built before the workout is read, so a logged failure inside prepareRawLocal carries the
        // "error" label instead of a title.
        beep = prepareRawLocal(this)

        // Without a "workout" extra nothing is loaded, and the player stays uninitialized.
        if (intent.extras != null && intent.extras!!.containsKey("workout")) {
            workout = intent.extras!!.getSerializable("workout") as Workout
            // Of the five branches, only the fourth and fifth act. The fourth waits for the start
            // button and hides the pause control; the fifth loads immediately.
            workout.doOnWorkoutTypeIs({}, {}, {}, {
                findViewById<Button>(R.id.exo_pause).visibility = View.GONE
                relativePlayStartVideo.visibility = View.VISIBLE

                buttonDownload.setOnClickListener {
                    relativePlayStartVideo.visibility = View.GONE
                    loadWorkout()
                }
            }, {
                loadWorkout()
            })
        }

        buttonSkipRest.setOnClickListener {
            hideRest()
        }

        rootRestLayout.visibility = View.GONE


        // Only stops playback. The READY state callback then pauses the stopwatch and opens the
        // pause dialog.
        buttonPauseStreaming.setOnClickListener { if (::player.isInitialized) player.playWhenReady = false }
    }

    /**
     * Back finishes directly only before the player exists: while buffering it asks to finish,
     * otherwise it pauses, and the READY state then opens the pause dialog.
     */
    override fun onBackPressed() {
        if (buffering) {
            showFinishDialog()
        } else if (::player.isInitialized) {
            player.playWhenReady = false
        } else {
            super.onBackPressed()
        }
    }

    private fun preparePlayer() {
        bandwidthMeter = DefaultBandwidthMeter.Builder(this).build()
        val adaptiveTrackSelection = DefaultTrackSelector(this)
        // Buffers at least 40 s and at most 60 s, starts playback after 20 s, and resumes after a
        // rebuffer once 5 s is buffered.
        val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(40000, 60000, 20000, 5000)
                .createDefaultLoadControl()
        val userAgent = Util.getUserAgent(this, getString(R.string.workout))
        // Must exist before createMediaSource runs, so preparePlayer has to come first in
        // loadWorkout.
        dataSourceFactory = DefaultHttpDataSourceFactory(userAgent, bandwidthMeter)

        player = SimpleExoPlayer.Builder(this)
                .setTrackSelector(adaptiveTrackSelection)
                .setLoadControl(loadControl)
                .build()

        exoplayerViewVideoTraining.player = player
        exoplayerViewVideoTraining.controllerAutoShow = false

        player.addListener(object : Player.EventListener {
            // Window index i is workoutItemList[i] because createConcatenatingMediaSource adds one
            // source per item in order. For example, the first change at 0 equals lastWindowIndex
            // 0 and opens the rest before item 0. A later change to 1 opens the rest before item 1
            // and stores 1.
            override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
                countPoints = workoutItemList[player.currentWindowIndex].countPoints == true
                textExerciseName.text = workoutItemList[player.currentWindowIndex].description
                textExerciseNumber.text = "${player.currentWindowIndex + 1}/${workoutItemList.size}"
                showPoints(countPoints)
                if (countPoints) {
                    // resumeOnStreaming reads the countPoints value set just above, so this branch
                    // and its check agree.
                    resumeOnStreaming(stopwatch)
                } else {
                    pauseOnStreaming(stopwatch)
                }

                if (player.currentWindowIndex == lastWindowIndex) {
                    handleItemRest(lastWindowIndex)
                } else if (player.currentWindowIndex > lastWindowIndex) {
                    handleItemRest(player.currentWindowIndex)
                    lastWindowIndex = player.currentWindowIndex
                } else if (player.currentWindowIndex < lastWindowIndex) {
                    lastWindowIndex = player.currentWindowIndex
                }
            }

            override fun onLoadingChanged(isLoading: Boolean) {}

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

            // The retry callback given here finishes the training rather than replaying.
            override fun onPlayerError(error: ExoPlaybackException) {
                handleRequestError(activity = this@VideoTrainingActivity, onRetry = {
                    finishTheTraining()
                })
            }

            override fun onPositionDiscontinuity(reason: Int) {

            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    ExoPlayer.STATE_BUFFERING -> {
                        // While this flag is set, back opens the finish dialog instead of pausing.
                        buffering = true
                        showLoading(true)
                        pauseOnStreaming(stopwatch)
                    }
                    ExoPlayer.STATE_READY -> {
                        buffering = false

                        showLoading(false)

                        // Any pause while ready, from back or the pause button, ends up in the
                        // pause dialog. The item replayed under a rest keeps the stopwatch paused.
                        if (playWhenReady) {
                            if (!inRest) resumeOnStreaming(stopwatch)
                        } else {
                            pauseOnStreaming(stopwatch)
                            showPauseDialog()
                        }
                    }
                    // Reports action 1 with the elapsed stopwatch seconds, then leaves the screen.
                    Player.STATE_ENDED -> {
                        jobManager.addJobInBackground(getSessionJob(1, workout.trainingId, workout.id, stopwatch.totalElapsedTimeInSeconds.toInt()))
                        finishTheTraining()
                    }
                }
            }

            override fun onRepeatModeChanged(repeatMode: Int) {
            }

            override fun onSeekProcessed() {
            }
        })
    }

    /**
     * The raw resource data source is opened here, and the factory always hands back that same
     * opened instance. An open failure is logged with the workout title when one is set. The final
     * repeat mode follows repeat, so the default call plays the sound once per trigger.
     */
    private fun prepareRawLocal(context: Context, repeat: Boolean = false): SimpleExoPlayer {
        val player = SimpleExoPlayer.Builder(this).build()
        player.repeatMode = Player.REPEAT_MODE_ONE

        val rawResourceDataSourceUri = RawResourceDataSource.buildRawResourceUri(R.raw.bip)
        val dataSpec = DataSpec(rawResourceDataSourceUri)
        val rawResourceDataSource = RawResourceDataSource(context)
        try {
            rawResourceDataSource.open(dataSpec)
        } catch (e : FileDataSource.FileDataSourceException) {
            Analytics.logVideoException(this, "prepareRawLocal", e, hashMapOf("workout" to if (this::workout.isInitialized) workout.title else "error"))
            e.printStackTrace()
        }

        val factory = DataSource.Factory { rawResourceDataSource }
        val audioSource = ProgressiveMediaSource.Factory(factory).createMediaSource(dataSpec.uri)
        player.prepare(audioSource)

        player.repeatMode = if (repeat) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF

        return player
    }

    /**
     * Callers pass 0 when loading, 1 when playback ends and 2 when the user finishes from the
     * dialog. A "streaming_training" workout gets a SessionsJob; every other type gets a
     * ContentJob, both stamped with the current time.
     */
    fun getSessionJob(action:Int, trainingId: String, workoutId: String, totalSeconds: Int = 0): Job {
        return when {
            workout.type == "streaming_training" -> SessionsJob(action, trainingId, workoutId, System.currentTimeMillis(), totalSeconds)
            else -> ContentJob(action, trainingId, workoutId, System.currentTimeMillis(), totalSeconds)
        }
    }

    fun showPoints(show: Boolean) {
        layoutStreamingInfos.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * windowIndex must be below restList size, which holds for indices from the player. A rest
     * duration of 20 becomes a 20000 ms countdown.
     */
    fun handleItemRest(windowIndex: Int) {
        val restItem = restList[windowIndex]
        restItem?.let {
            if (it.isRest) {
                showRest((it.duration * 1000).toLong())
            }
        }
    }

    fun finishTheTraining() {
        workout.doOnWorkoutTypeIs({}, {}, {}, {
            // Rounds a short session up, so 0 elapsed minutes is sent as 1.
            val duration = if (stopwatch.totalElapsedTimeInMinutes >= 1) stopwatch.totalElapsedTimeInMinutes else 1

            Router.route(this, "add_exercise/${workout.exerciseId}/$duration")
            stopwatch.stop()
        })
        finish()
    }

    /**
     * Ticks run on the Timer thread and hop to the UI thread before touching views or the player.
     */
    private fun startTimer() {
        stopwatch.start()
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    Timber.tag("updateUiStr").d("tempo: " + stopwatch.totalElapsedTimeInSeconds)
                    if (player.playWhenReady) {
                        updateTimerUI()
                        val timeLeft = player.duration - player.currentPosition
                        // A counting item with under three seconds left beeps. While the duration
                        // is unknown, ExoPlayer reports C.TIME_UNSET, a negative value, so the
                        // range check fails.
                        if ((timeLeft in 1..3000) && countPoints && !inRest) {
                            playBeep()
                        } else {
                            if (!inRest) {
                                beepLock = false
                            }
                        }
                    }
                }
            }
        }, 0, fixedStep)
    }

    fun playBeep() {
        if (!beepLock) {
            beepLock = true
            beep?.seekTo(0)
            beep?.playWhenReady = true
        }
    }

    fun updateTimerUI() {
        runOnUiThread {
            Timber.tag("updateUiStr").d("UI UPDATE")
            // Points are elapsed minutes times the multiplier. For example, 90 s at multiplier 2
            // gives 3.0 pts.
            val progressPoints: Float = stopwatch.totalElapsedTimeInSeconds.toFloat() / 60 * workout.multiplier
            val points = "${decimalFormat.format(if (progressPoints < 0) 0 else progressPoints)} pts"
            textProgressPoints.text = points
            val timeLeft = player.duration - player.contentPosition
            textExerciseTimerStreaming.text = DateUtils.getDurationBreakdownMinutes(timeLeft)
            updateProgressPoints()
        }
    }

    /**
     * Scales the front bar to the share of counted time done. With a 400 px back bar,
     * totalWorkoutsTime 301 and 150 s elapsed, the share is about 49.8%, which gives 199 px. The
     * result is capped at the full height, and a bar not yet laid out has height 0.
     */
    private fun updateProgressPoints() {
        val totalHeight = progressPointsBack.height
        val trainingTime = stopwatch.totalElapsedTimeInSeconds
        val percentage = (trainingTime * 100f) / totalWorkoutsTime
        val percentageValue = totalHeight * percentage / 100

        Timber.tag("updateUiStr").d("UI PERCENTAGE: $percentage")

        progressPointsFront.apply {
            val layoutParams = layoutParams
            layoutParams.height = if (percentageValue < totalHeight) percentageValue.toInt() else totalHeight
            progressPointsFront.layoutParams = layoutParams
            // The same LayoutParams instance is given to the text view, so it takes the same
            // height.
            viewProgressTextPoints?.layoutParams = layoutParams
        }
    }

    fun loadWorkout() {
        preparePlayer()
        // for each exercise, store the rest item right before it (or null) in restList
        workout.items?.let { items ->
            items.forEachIndexed { index, item ->
                var itemIndex = index
                // Example: [rest A, ex1, ex2, rest B, ex3] gives workoutItemList [ex1, ex2, ex3]
                // and restList [A, null, B]. An exercise at index 0 looks at itself and gets null.
                if (!item.isRest) {
                    workoutItemList.add(item)
                    totalWorkoutsTime = totalWorkoutsTime.plus(if (item.countPoints == true) item.duration else 0)
                    if (--itemIndex < 0) itemIndex = 0
                    if (items[itemIndex].isRest)
                        restList.add(items[itemIndex])
                    else
                        restList.add(null)
                }
            }
        }

        player.prepare(createConcatenatingMediaSource(workoutItemList))
        textTotalPointsProgress.text = "${getString(R.string.total)} ${workout.duration / 60 * workout.multiplier} ${getString(R.string.points)}"

        // The timer reads player, so it starts only after preparePlayer has set it.
        startTimer()

        player.playWhenReady = true

        jobManager.addJobInBackground(getSessionJob(0, workout.trainingId, workout.id))
    }

    private fun showRest(restTimeMillis: Long) {
        inRest = true
        // The current exercise restarts near its start and keeps playing under the overlay. inRest
        // keeps the stopwatch, loading spinner, dialogs and item beep quiet until hideRest.
        player.seekTo(1)
        player.playWhenReady = true
        pauseOnStreaming(stopwatch)
        rootRestLayout.visibility = View.VISIBLE
        layoutStreamingInfos.visibility = View.GONE
        exoplayerViewVideoTraining.hideController()
        // Cancelling the old countdown keeps two rests from ending each other early.
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(restTimeMillis, fixedStep) {
            override fun onFinish() {
                hideRest()
            }

            override fun onTick(millisUntilFinished: Long) {
                textRestCountdown.text = (millisUntilFinished / 1000).formatSecondsToMostSignificant(this@VideoTrainingActivity)
                // Beeps once in the rest's last three seconds, sharing beepLock with the item beep
                // in startTimer.
                if (millisUntilFinished in 1..3000) {
                    playBeep()
                } else {
                    beepLock = false
                }
            }
        }.start()
    }

    /**
     * Reached either from the skip button or when the countdown ends. It restarts the exercise
     * near its start and resumes counting only if the item counts points.
     */
    fun hideRest() {
        resumeOnStreaming(stopwatch)

                if (!isFinishing) {
                    runOnUiThread {
                        inRest = false
                        player.playWhenReady = true
                        beep?.playWhenReady = false
                        rootRestLayout.visibility = View.GONE
                        layoutStreamingInfos.visibility = View.VISIBLE
                        restHandler.removeCallbacksAndMessages(null)
                        countDownTimer?.cancel()
                        player.seekTo(1)
                        player.playWhenReady = true
                    }
                }
    }

    fun showFinishDialog() {
        // Skipped during a rest, and also while the activity is finishing.
        if (!isFinishing && !inRest) {
            runOnUiThread {
                exoplayerViewVideoTraining.hideController()

                MaterialDialog(this).apply {
                    title(R.string.finish_audio_training)
                    // Sends action 2 with the seconds counted so far before leaving.
                    positiveButton(R.string.yes) {
                        jobManager.addJobInBackground(getSessionJob(2, workout.trainingId, workout.id, stopwatch.totalElapsedTimeInSeconds.toInt()))
                        finishTheTraining()
                    }
                    negativeButton(R.string.no) {
                        if (this@VideoTrainingActivity::player.isInitialized) player.playWhenReady = true
                        enterToFullScreenMode()
                    }
                    show()
                }
            }
        }
    }

    fun showPauseDialog() {
        if (!isFinishing && !inRest) {
            runOnUiThread {
                exoplayerViewVideoTraining.hideController()

                MaterialDialog(this).apply {
                    title(R.string.video_pause_title)
                    cancelOnTouchOutside(false)
                    // The dialog cannot be dismissed without a choice, so playback stays paused
                    // until resume or finish.
                    cancelable(false)

                    positiveButton(R.string.resume) {
                        if (this@VideoTrainingActivity::player.isInitialized) player.playWhenReady = true
                        enterToFullScreenMode()
                    }
                    negativeButton(R.string.finish) { showFinishDialog() }
                    show()
                }
            }
        }
    }

    private fun createConcatenatingMediaSource(workoutItems: List<WorkoutItem>): ConcatenatingMediaSource {
        val mediaSource = ConcatenatingMediaSource()
        // Source order sets window order, which the index alignment with workoutItemList and
        // restList relies on.
        workoutItems.forEach { item -> mediaSource.addMediaSource(createMediaSource(item.url)) }
        return mediaSource
    }

    private fun createMediaSource(url: String): MediaSource {
        // Every item URL is treated as an HLS stream over the shared HTTP data source factory.
        val factory: HlsDataSourceFactory = DefaultHlsDataSourceFactory(dataSourceFactory)
        return HlsMediaSource.Factory(factory)
                .createMediaSource(Uri.parse(url))
    }

    fun showLoading(show: Boolean) {
        // Stays hidden during a rest, even while the player buffers underneath.
        progressBarVideoTraining?.visibility = if (show && !inRest) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        if (::player.isInitialized) player.release()
        // Cancelling the timer stops ticks from reaching the player after it is released.
        timer.cancel()
        beep?.stop()
        beep?.release()
        super.onDestroy()
    }

    fun pauseOnStreaming(stopwatch: Stopwatch) {
        stopwatch.pause()
    }

    /**
     * The stopwatch runs only on items that count points; on any other item this pauses it
     * instead.
     */
    fun resumeOnStreaming(stopwatch: Stopwatch) {
        if (countPoints) {
            stopwatch.resume()
        } else {
            stopwatch.pause()
        }
    }
}
