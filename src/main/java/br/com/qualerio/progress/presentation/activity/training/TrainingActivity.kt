/*
 * Runs a timed workout session in which the intent's workout items play one after another, each
 * lasting its duration in seconds. Exercise items show a looping video and music, and rest items
 * preview the next exercise. onCreate reads the workout and calls loadJson, which calls start() to
 * compute totals, prepare the beep players and fade animations, and schedule a Timer. Every 20 ms
 * that Timer posts update() to the UI thread with the measured elapsed time, but nothing advances
 * until the start button sets isPlaying and startTraining loads item 0. Pause, resume, lifecycle
 * and back-press handlers toggle isPlaying and the players. Completing or giving up queues a
 * SessionsJob, routes to the add-exercise screen, posts an AccessLevelUpdateEvent and finishes.
 */
package br.com.qualerio.progress.presentation.activity.training

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import br.com.qualerio.progress.R
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.Workout
import br.com.qualerio.progress.data.model.WorkoutItem
import br.com.qualerio.progress.data.model.events.AccessLevelUpdateEvent
import br.com.qualerio.progress.data.preferences.SettingsPreferences
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.ExerciseChartView
import br.com.qualerio.progress.util.NMUtil
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import br.com.qualerio.progress.util.jobs.SessionsJob

import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.config.Configuration
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.google.firebase.analytics.FirebaseAnalytics

import java.text.DecimalFormat
import java.util.Random
import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

class TrainingActivity : AppCompatActivity() {
    /**
     * Fade length in milliseconds for both overlay animations; it is also the window before an
     * item's end in which update starts the fade-in.
     */
    private val FADE_TIME: Int = 200
    /**
     * Timer period in milliseconds for the update tick; fadeOut also uses it as its start offset,
     * so the fade-out begins one tick after it is started.
     */
    private val FIXED_TIMESTEP: Int = 20
    /**
     * Milliseconds elapsed in the whole session since Start; it grows only while isPlaying and is
     * compared against totalTime, the sum of all item durations.
     */
    private var currentTime: Long = 0
    private var totalTime: Long = 0
    /**
     * Duration in milliseconds of the first item; points and the progress bar are scaled against
     * the session length minus this.
     */
    private var getReadyTime: Long = 0
    /**
     * Stays -1 until startTraining sets it to 0; after that it indexes exercises and only
     * increases.
     */
    private var currentExerciseIndex: Int = -1
    /**
     * Recomputed on every tick from currentTime minus the durations of earlier items, so any time
     * a tick overshoots an item's end carries into the next item.
     */
    private var currentExerciseCurrentTime: Long = 0
    private var currentExerciseTotalTime: Long = 0
    private var isPlaying: Boolean = false
    /**
     * Counts exercise-mode items started so far; numberTotalExercises counts exercise-mode items
     * in the whole list, and the two are shown as "n/total".
     */
    private var numberCurrentExercises: Int = 0
    private var numberTotalExercises: Int = 0
    private var timer: Timer? = null
    private var linearProgressPoints: LinearLayout? = null
    private lateinit var workout: Workout
    /**
     * Replaced on each bindVideo, which releases the previous instance; musicPlayer is likewise
     * replaced on each playMusic.
     */
    private var exerciseVideoPlayer: ExoPlayer? = null
    private var musicPlayer: SimpleExoPlayer? = null
    private var mediaPlayerBeep: SimpleExoPlayer? = null
    private var mediaPlayerEndBeep: SimpleExoPlayer? = null
    private var flagVideoPause: Boolean = false
    private lateinit var jobManager: JobManager

    /**
     * Recomputed each tick by updateTextViewProgressPoints and read when the user gives up.
     */
    private var pointsEarned: Float = 0f
    private var exercises: List<WorkoutItem>? = null
    private var actionBar: ActionBar? = null

    private var relativeTrainingVideo: View? = null
    private var relativeProgressTotal: View? = null
    private var relativeTimerHud: View? = null
    private var relativeRestContainer: View? = null
    private var relativeResume: View? = null
    private var relativeTrainingComplete: View? = null
    private var relativeNameExerciseContainer: View? = null
    private var relativeRestParte1: View? = null
    private var relativeRestParte2: View? = null

    private var textViewDescriptionVideo: TextView? = null
    private var textViewDescriptionNextVideo: TextView? = null
    private var textViewDescriptionRest: TextView? = null
    private var textViewCongratulationsTrainingComplete: TextView? = null
    private var textViewStepExercise: TextView? = null
    private var textViewStepExerciseRest: TextView? = null
    private var textViewTotalPoints: TextView? = null
    private var textViewProgressPoints: TextView? = null
    private var textViewExerciseTimer: TextView? = null

    private var activity: TrainingActivity? = null
    private var buttonPause: View? = null
    private var muteButton: Button? = null
    private var buttonStartVideo: Button? = null
    private var buttonDownloadVideo: Button? = null
    private var buttonStopTraining: Button? = null
    private var buttonResumeVideo: Button? = null
    private var buttonTrainingCompleteBack: Button? = null
    private var viewTextViewProgressPoints: View? = null
    private var viewProgressPoints: View? = null
    private var relativeTraining: View? = null
    private var relativeFadeOverlay: View? = null
    private var fadeIn: Animation? = null
    private var fadeOut: Animation? = null

    private var viewLoading: RelativeLayout? = null
    private var currentSystemTime: Long = 0
    private var downloadProgress: ExerciseChartView? = null
    /**
     * Url of the last exercise found by getNextExercise; a rest item with no later exercise falls
     * back to it.
     */
    private var lastVideoUrl = ""

    private var numberFormat: DecimalFormat? = null

    private var mWakeLock: PowerManager.WakeLock? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setContentView(R.layout.activity_training_tn)
        activity = this@TrainingActivity
        actionBar = supportActionBar
        actionBar?.hide()

        numberFormat = DecimalFormat("0.0")
        bindRelativeLayout()
        bindButtonResumeVideo()
        bindButtonStopTraining()
        bindTextView()
        bindButtonPause()
        bindButtonDownload(this)
        bindButtonPlay()
        updateAudioButton()
        Analytics.customEvent("WorkoutItem Open")
        setTitle(R.string.menu_label_trainings)
        // exerciseVideoPlayer is still null here; setVideoPath attaches each new player to this
        // view later.
        findViewById<PlayerView>(R.id.videoView).isClickable = false
        findViewById<PlayerView>(R.id.videoView).player = exerciseVideoPlayer
        // Created before the workout is read because the button listeners and completedTraining
        // queue jobs on it.
        jobManager = JobManager(Configuration.Builder(this).build())
        // The workout extra is needed: workout is lateinit and is read a few lines below.
        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey(PARAM_WORKOUT)) {
                workout = extras.getSerializable(PARAM_WORKOUT) as Workout
                workout.items?.let {
                    // loadJson calls start(), so the Timer is already ticking before the user taps
                    // Start; update ignores those ticks while isPlaying is false.
                    loadJson(it)
                }
            }
        }

        muteButton = findViewById(R.id.button_mute_sound)
        // The mute button appears only for workouts with sound. It flips the persisted
        // hasMusicSetting and applies the new value to both the icon and the current music
        // player's volume.
        if (workout.sound == true) {
            muteButton?.visibility = Button.VISIBLE

            muteButton?.setOnClickListener {
                if(SettingsPreferences.hasMusicSetting) {
                    SettingsPreferences.hasMusicSetting = false
                    updateAudioButton()
                    updateAudioVolume()
                }else {
                    SettingsPreferences.hasMusicSetting = true
                    updateAudioButton()
                    updateAudioVolume()
                }
            }
        } else {
            muteButton?.visibility = Button.GONE
            updateAudioVolume()
        }
    }

    override fun onResume() {
        super.onResume()
        flagVideoPause = !isPlaying
    }

    /**
     * Rewinds to position 0 before playing, so a beep or a new video always starts from its
     * beginning.
     */
    private fun start(player: ExoPlayer?) {
        player?.seekTo(0)
        play(player)
    }

    /**
     * play and pause only flip playWhenReady; the player keeps its position and resources, so
     * resuming continues where it stopped.
     */
    private fun play(player: ExoPlayer?) {
        player?.playWhenReady = true
    }

    private fun pause(player: ExoPlayer?) {
        player?.playWhenReady = false
    }

    /**
     * Music names "0" to "4" come from the random pick in startExercise; any name not listed maps
     * to R.raw.silence.
     */
    private fun getRawFileByName(filename: String): Int {
        return when (filename) {
            "0" -> R.raw.music_0
            "1" -> R.raw.music_1
            "2" -> R.raw.music_2
            "3" -> R.raw.music_3
            "4" -> R.raw.music_4
            "beep" -> R.raw.beep_countdown
            "calm" -> R.raw.music_calm
            "rest" -> R.raw.music_rest
            "beep_end" -> R.raw.beep_countdown_end
            else -> R.raw.silence
        }
    }

    /**
     * Builds a new player for the cached local copy of the url, attaches it to videoView, prepares
     * it and returns it without starting it; bindVideo owns the returned player and releases it on
     * the next call.
     */
    private fun setVideoPath(localurl: String, repeat: Boolean = false): ExoPlayer {

        val player: ExoPlayer = SimpleExoPlayer.Builder(this).build()

        // The data source is opened here so that its uri is known when the media source is built
        // below; a failure to open is logged to Analytics and printed, and the method carries on.
        val dataSpec = DataSpec(extractLocalUri(localurl))
        val fileDataSource = FileDataSource()
        try {
            fileDataSource.open(dataSpec)
        } catch (ex: FileDataSource.FileDataSourceException) {
            Analytics.logVideoException(
                this, "setVideoPath", ex, hashMapOf(
                    "workout" to if (::workout.isInitialized) workout.title else "error",
                    "url" to localurl
                )
            )
            ex.printStackTrace()
        }

        // The factory hands back the same already opened instance each time it is asked.
        val factory = DataSource.Factory {
            fileDataSource
        }
        val videoSource = ProgressiveMediaSource.Factory(factory).createMediaSource(fileDataSource.uri!!)

        player.prepare(videoSource)

        // bindVideo always passes true, so exercise videos loop for the item's whole duration.
        when {
            repeat -> player.repeatMode = ExoPlayer.REPEAT_MODE_ALL
            else -> player.repeatMode = ExoPlayer.REPEAT_MODE_OFF
        }

        val playerView = this.findViewById<PlayerView>(R.id.videoView)
        playerView.player = player
        return player
    }

    // Maps the video URL to its cached file, named after the last non-empty path segment
    private fun extractLocalUri(url: String): Uri {
        // Example: "a/b/squat.mp4/" splits into ["a","b","squat.mp4",""], the last non-empty index
        // is 2, and the result is <cacheDir>/squat.mp4; an empty or all-slash url leaves urlPieces
        // empty, and the index below throws IndexOutOfBoundsException.
        val splittedUrl = url.split("/".toRegex())
        val indexOfLastValidItem = splittedUrl.indexOfLast { it.isNotEmpty() }
        val urlPieces =
            when {
                indexOfLastValidItem >= 0 -> splittedUrl.slice(0..indexOfLastValidItem)
                else -> listOf()
            }
        val lastPiece = urlPieces[urlPieces.size - 1]
        return Uri.parse(applicationContext.cacheDir.absolutePath + "/" + lastPiece)
    }

    /**
     * Works like setVideoPath but reads a raw resource chosen by getRawFileByName. It returns a
     * prepared player with playWhenReady still false, so callers must start or play it.
     */
    private fun prepareRawLocal(resource: String, context: Context, videoView: PlayerView? = null, repeat: Boolean = false): SimpleExoPlayer {
        val player: SimpleExoPlayer = SimpleExoPlayer.Builder(this).build()
        // This is overwritten by the repeat argument below: beeps get REPEAT_MODE_OFF and music,
        // which passes repeat = true, loops.
        player.repeatMode = Player.REPEAT_MODE_ALL
        videoView?.player = player
        val uri = RawResourceDataSource.buildRawResourceUri(getRawFileByName(resource))
        val dataSpec = DataSpec(uri)
        val rawResourceDataSource = RawResourceDataSource(context)
        try {
            rawResourceDataSource.open(dataSpec)
        } catch (ex: FileDataSource.FileDataSourceException) {
            Analytics.logVideoException(this, "prepareRawLocal", ex, hashMapOf("workout" to if (::workout.isInitialized) workout.title else "error"))
            ex.printStackTrace()
        }
        val factory = DataSource.Factory {
            rawResourceDataSource
        }

        val audioSource = ProgressiveMediaSource.Factory(factory).createMediaSource(dataSpec.uri)
        player.prepare(audioSource)
        when {
            repeat -> player.repeatMode = ExoPlayer.REPEAT_MODE_ALL
            else -> player.repeatMode = ExoPlayer.REPEAT_MODE_OFF
        }

        return player
    }


    /**
     * Scans forward from the item after the current one and returns the first item with a
     * non-empty url, recording that url in lastVideoUrl. It returns null when no later item has
     * one. The scan does not move currentExerciseIndex, so repeated calls return the same item.
     */
    private fun getNextExercise(): WorkoutItem? {
        for (i in (currentExerciseIndex + 1) until (exercises?.size ?: 0)) {
            if (exercises?.get(i)?.url!!.isNotEmpty()) {
                lastVideoUrl = exercises?.get(i)?.url!!
                return exercises?.get(i)
            }
        }
        return null
    }

    /**
     * Called on the UI thread with dt, the wall-clock milliseconds since the previous tick.
     * Example with durations [10, 30, 15] s: totalTime is 55000, and at currentTime 42000 with
     * index 2 the earlier items sum to 40000, giving currentExerciseCurrentTime 2000.
     */
    internal fun update(dt: Long) {
        if (isPlaying) {
            // Advance by the elapsed time
            currentTime += dt

            // Sum the durations of the exercises before the current one
            var sumExerciseTime = 0

            for (i in 0 until currentExerciseIndex) {
                val item: WorkoutItem? = exercises?.get(i)
                item?.let {
                    sumExerciseTime += 1000 * it.duration
                }
            }
            currentExerciseCurrentTime = currentTime - sumExerciseTime

            // Completion is checked before any item switch, so once the last item runs out the
            // session ends instead of indexing past the list.
            if (currentTime >= totalTime) {
                completedTraining()
                return
            } else {
                val currentExerciseRemainingTime = currentExerciseTotalTime - currentExerciseCurrentTime
                // This fires on the one tick where the remaining time first drops below 200 ms.
                // With dt 20 and remaining 185, 200 - 185 = 15 <= 20, so it fires; on the next
                // tick remaining is 165 and 35 > 20, so it does not.
                if (currentExerciseRemainingTime < FADE_TIME && FADE_TIME - currentExerciseRemainingTime <= dt) {
                    fadeInContainer()
                }

                controllerPlayRest(currentExerciseRemainingTime)

                // Because currentTime is still below totalTime here, a finished item always has a
                // successor, and the fade-out uncovers the newly loaded item.
                if (currentExerciseCurrentTime >= currentExerciseTotalTime) {
                    currentExerciseIndex++
                    loadNewExercise()

                    fadeOutContainer()
                }
                updateExerciseTimer()
                updateProgressPoints()
                updateTextViewProgressPoints()
            }
        }
    }

    private fun updateTextViewProgressPoints() {
        // Example: currentTime 190000 with getReadyTime 10000 gives 3 minutes, and a multiplier of
        // 5 shows "15.0 pts"; during the first item the max() keeps the result at 0.
        val minutesTrained: Float = (Math.max(currentTime - getReadyTime, 0L).toFloat() / 1000 / 60)
        pointsEarned = Math.max(minutesTrained * workout.multiplier, 0F)
        textViewProgressPoints?.text = numberFormat!!.format(pointsEarned) + " pts"
    }

    /**
     * During a rest item, the next exercise's preview plays only in the last DEFAULT_PLAY_REST
     * seconds (15000 ms) and is kept paused before that.
     */
    private fun controllerPlayRest(currentExerciseRemainingTime: Long) {
        try {
            if (exercises!![currentExerciseIndex].mode == "rest") {
                val isPlayingExerciseVideoPlayer = exerciseVideoPlayer!!.playWhenReady
                if (currentExerciseRemainingTime <= DEFAULT_PLAY_REST * 1000 && !isPlayingExerciseVideoPlayer) {
                    play(exerciseVideoPlayer)
                } else if (isPlayingExerciseVideoPlayer && currentExerciseRemainingTime > DEFAULT_PLAY_REST * 1000) {
                    pause(exerciseVideoPlayer)
                }
            }
        } catch (ex: ArrayIndexOutOfBoundsException) {

            Analytics.logVideoException(
                this, "controllerPlayRest", ex, hashMapOf(
                    "workout" to if (::workout.isInitialized) workout.title else "error"
                )
            )
            Timber.tag("TrainingActivity").d("index $currentExerciseIndex$ex")
        }
    }

    /**
     * Sets the item's length and then switches the UI and players by mode. Any mode other than
     * "exercise" or "rest" only updates currentExerciseTotalTime and keeps the previous video and
     * containers.
     */
    private fun loadNewExercise() {
        val mode = exercises!![currentExerciseIndex].mode
        val isCalm: Boolean = workout.calm ?: false
        currentExerciseTotalTime = (1000 * exercises!![currentExerciseIndex].duration).toLong()

        fun startExercise() {
            // nextInt(5) yields 0 to 4, matching the five music_N resources.
            val music = if (isCalm) "calm" else Random().nextInt(5).toString()
            playMusic(music)
            numberCurrentExercises++
            textViewStepExercise?.text = numberCurrentExercises.toString() + "/" + numberTotalExercises
            relativeNameExerciseContainer!!.showContainer()
            relativeRestContainer!!.hideContainer()

            val workoutItem = exercises!![currentExerciseIndex]
            bindVideo(workoutItem.url)
            textViewDescriptionVideo?.text = workoutItem.description
        }

        fun startRest() {
            if (!isCalm) {
                playMusic("rest")
            }
            // Rest shows the number of the exercise that comes next, hence the + 1.
            textViewStepExerciseRest?.text = (numberCurrentExercises + 1).toString() + "/" + numberTotalExercises
            relativeRestContainer!!.showContainer()
            relativeNameExerciseContainer!!.hideContainer()

            val url = getNextExercise()?.url ?: lastVideoUrl
            bindVideo(url)

            // bindVideo started the preview, so it is moved to 10 ms and paused to show a still
            // frame until the last seconds of the rest.
            exerciseVideoPlayer?.seekTo(10)
            exerciseVideoPlayer?.let { pause(it) }
            textViewDescriptionNextVideo?.text = getNextExercise()?.description ?: ""
            textViewDescriptionRest?.text = exercises!![currentExerciseIndex].description
        }

        when (mode) {
            "exercise" -> startExercise()
            "rest" -> startRest()
        }
    }

    private fun View.showContainer() {
        visibility = View.VISIBLE
    }

    private fun View.hideContainer() {
        visibility = View.GONE
    }

    /**
     * Shows the remaining whole seconds plus one: 2500 ms left gives 2, shown as 3. The timer text
     * is parsed back as an integer, so it must always hold one, starting with the layout's initial
     * text.
     */
    private fun updateExerciseTimer() {
        val exerciseTime: Int = Math.max(((currentExerciseTotalTime - currentExerciseCurrentTime) / 1000).toInt(), 0)

        val textTimer = textViewExerciseTimer!!.text.toString().toInt()
        // Beeps only when the shown value is at most 3 and changes. A drop, such as 3 to 2, plays
        // the countdown beep. A rise, which happens when a new item starts, for example 1 to 30,
        // plays the end beep.
        if (textTimer <= 3) {
            if (exerciseTime + 1 != textTimer) {
                if (exerciseTime + 1 > textTimer) {
                    mediaPlayerEndBeep?.let {
                        start(mediaPlayerEndBeep)
                    }
                } else {
                    mediaPlayerBeep?.let {
                        start(mediaPlayerBeep)
                    }
                }
            }
        }

        val exerciseMode = exercises!![currentExerciseIndex].mode
        if (exerciseMode == "rest") {
            // In the last 15 shown seconds of a rest, both rest panels are visible and the preview
            // is made to play; before that, only the first panel is shown.
            if (exerciseTime + 1 <= DEFAULT_PLAY_REST) {
                val isPreviewPlaying = exerciseVideoPlayer!!.playWhenReady
                if (!isPreviewPlaying) {
                    exerciseVideoPlayer?.let {
                        play(it)
                    }
                }
                relativeRestParte2?.visibility = View.VISIBLE
                relativeRestParte1?.visibility = View.VISIBLE

            } else {
                relativeRestParte1?.visibility = View.VISIBLE
                relativeRestParte2?.visibility = View.GONE
            }
        }
        textViewExerciseTimer?.text = (exerciseTime + 1).toString()
    }

    private fun updateProgressPoints() {

        linearProgressPoints = findViewById(R.id.linear_progress_points)
        val heightProgressPoints = linearProgressPoints!!.height

        // Example: currentTime 30000, totalTime 70000, getReadyTime 10000 and height 600 give
        // 30000 * 100 / 60000 = 50 percent, then 50 * 600 / 100 = 300 px. Because currentTime
        // includes the first item, the value can exceed the height and is clamped below.
        val progressPoints = (currentTime * 100f / (totalTime - getReadyTime) * heightProgressPoints / 100f).toInt()

        val layoutParams = viewProgressPoints!!.layoutParams
        layoutParams.height = if (progressPoints <= heightProgressPoints) progressPoints else heightProgressPoints
        viewProgressPoints?.layoutParams = layoutParams
        // Both views share one params object, so the bar and its label column always have the same
        // height.
        viewTextViewProgressPoints?.layoutParams = layoutParams
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Immersive-sticky flags are reapplied each time the window regains focus, because
            // dialogs or system UI can clear them.
            relativeTraining?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    private fun bindTextView() {
        textViewExerciseTimer = findViewById(R.id.textExerciseTimer)
        textViewDescriptionVideo = findViewById(R.id.textView_name_exercise)
        textViewDescriptionNextVideo = findViewById(R.id.textView_name_next_exercise)
        textViewDescriptionRest = findViewById(R.id.textView_rest_description)
        textViewCongratulationsTrainingComplete = findViewById(R.id.textView_congratulations_training_complete)
        textViewStepExercise = findViewById(R.id.textView_step_exercise_in_exercise)
        textViewStepExerciseRest = findViewById(R.id.textView_step_exercise_in_rest)
        textViewProgressPoints = findViewById(R.id.textView_progress_points)
        textViewTotalPoints = findViewById(R.id.textView_total_points)
    }

    /**
     * Sets the initial screen: the loading view is visible until start() hides it, and the resume,
     * completion and total-progress panels start hidden.
     */
    private fun bindRelativeLayout() {
        viewLoading = findViewById(R.id.view_loading)
        viewLoading?.visibility = View.VISIBLE
        viewProgressPoints = findViewById(R.id.view_progress_points)
        viewTextViewProgressPoints = findViewById(R.id.view_textView_progress_points)
        relativeProgressTotal = findViewById(R.id.relative_progress_total)
        relativeProgressTotal?.visibility = View.GONE
        relativeTimerHud = findViewById(R.id.relative_timer_hud)
        relativeTimerHud?.visibility = View.VISIBLE
        relativeRestContainer = findViewById(R.id.relative_rest_container)
        relativeRestParte1 = findViewById(R.id.relative_rest_part_1)
        relativeRestParte2 = findViewById(R.id.relative_rest_part_2)

        relativeResume = findViewById(R.id.relative_resume)
        relativeResume?.visibility = View.GONE

        relativeTrainingComplete = findViewById(R.id.relative_training_complete)
        relativeTrainingComplete?.visibility = View.GONE

        relativeNameExerciseContainer = findViewById(R.id.relative_exercise)
        relativeTraining = findViewById(R.id.training)
        relativeTrainingVideo = findViewById(R.id.relative_training_videos)
        relativeTrainingVideo?.visibility = View.VISIBLE

        relativeFadeOverlay = findViewById(R.id.fade_overlay)
    }

    private fun bindButtonStopTraining() {
        buttonStopTraining = findViewById(R.id.button_stop_training)
        // Confirming the dialog calls addTrainingPoints, which routes away and finishes, and then
        // queues a SessionsJob with 2 and the whole seconds elapsed. The job is queued only when
        // both ids are set.
        buttonStopTraining?.setOnClickListener {
            val builder = SafeMaterialDialog(this@TrainingActivity)
            builder?.title(R.string.give_up_workout)
            builder?.message(R.string.are_you_shure_give_up)
            builder?.positiveButton(R.string.give_up) {
                this@TrainingActivity.addTrainingPoints()
                Analytics.customEvent("WorkoutItem Quit")
                if (workout.id != null && workout.trainingId != null) {
                    jobManager.addJobInBackground(SessionsJob(2, workout.trainingId, workout.id, System.currentTimeMillis(), totalDurationInSeconds()))
                }
            }
            builder?.negativeButton(R.string.keep_going) {}
            builder?.show()
        }
    }

    /**
     * Hides the training HUD and writes the congratulation text. If no points were earned yet, for
     * example when quitting during the first item, it shows the workout multiplier instead. It
     * then hands off to finishTraining.
     */
    internal fun addTrainingPoints() {
        relativeTrainingVideo?.visibility = View.VISIBLE
        relativeResume?.visibility = View.GONE
        relativeRestContainer?.visibility = View.GONE
        relativeProgressTotal?.visibility = View.GONE
        relativeTimerHud?.visibility = View.GONE
        relativeNameExerciseContainer?.visibility = View.GONE

        val points = if (pointsEarned > 0) pointsEarned else workout.multiplier.toFloat()

        textViewCongratulationsTrainingComplete?.text = activity!!.resources.getText(R.string.congratulations_you_trained).toString() + " " + numberFormat!!.format(points) + " " + activity!!.resources.getText(R.string.points)
        finishTraining()
    }

    /**
     * Reached from update once currentTime reaches totalTime. It queues a SessionsJob with 1,
     * pauses video and music, and stops the clock. currentTime is clamped to totalTime so that the
     * final points and duration reflect the full session.
     */
    private fun completedTraining() {

        Analytics.customEvent("WorkoutItem Completed")

        if (workout.id != null && workout.trainingId != null) {
            jobManager.addJobInBackground(SessionsJob(1, workout.trainingId, workout.id, System.currentTimeMillis(), totalDurationInSeconds()))
        }

        if (exerciseVideoPlayer != null) {
            pause(exerciseVideoPlayer)
        }

        if (musicPlayer != null) {
            pause(musicPlayer)
        }
        isPlaying = false
        currentTime = totalTime
        updateTextViewProgressPoints()

        // Whole minutes with a minimum of 1: 150000 ms gives 2, and 40000 ms gives 0, which
        // becomes 1.
        val duration = if ((currentTime.toInt() / 60000) > 0) (currentTime.toInt() / 60000) else 1
        Router.route(activity, "add_exercise/${workout.exerciseId}/$duration")
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putInt("duration", duration)
        firebaseAnalytics.logEvent("finished_exercise", bundle)
        firebaseAnalytics.setUserProperty("finished_exercise", true.toString())
        firebaseAnalytics.setUserProperty("completed_training", true.toString())
        EventBus.getDefault().post(AccessLevelUpdateEvent())
        finish()
    }

    internal fun totalDurationInSeconds() : Int {
        // Integer division truncates, so 59999 ms reports 59 seconds.
        return currentTime.toInt() / 1000
    }

    private fun bindButtonResumeVideo() {
        buttonResumeVideo = findViewById(R.id.button_resume_training)
        buttonResumeVideo?.setOnClickListener {
            onClickListenerPlay()
        }
    }

    /**
     * Runs once from loadJson. It reveals the start panel, computes the session totals, shows the
     * points preview, prepares the beep players and fades, and starts the tick Timer.
     */
    private fun start() {

        viewLoading?.visibility = View.GONE
        findViewById<NestedScrollView>(R.id.relativePlayStartVideo).visibility = View.VISIBLE
        buttonStartVideo?.visibility = View.VISIBLE

        relativeTraining?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
        relativeNameExerciseContainer!!.hideContainer()
        relativeRestContainer!!.hideContainer()

        // exercises must hold at least one item; with an empty list this index throws.
        getReadyTime = (1000 * exercises!![0].duration).toLong()
        totalTime = 0
        for (i in exercises!!) {
            totalTime += (1000 * i.duration).toLong()
            if (i.mode == "exercise") {
                numberTotalExercises++
            }
        }

        // Example: 359 s after the first item becomes 5 whole minutes; times a multiplier of 4
        // this gives 20.
        val valorPontos: Int = getValorPoints(((totalTime - getReadyTime) / 1000).toFloat()).toInt()
        textViewTotalPoints?.text = getString(R.string.total) + " " + valorPontos + " " + getString(R.string.points)

        mediaPlayerEndBeep = prepareRawLocal("beep_end", this)
        mediaPlayerEndBeep?.volume = 1f
        mediaPlayerBeep = prepareRawLocal("beep", this)
        mediaPlayerBeep?.volume = 1f

        //Fade
        fadeIn = AlphaAnimation(0F, 1F)
        fadeIn?.interpolator = DecelerateInterpolator()
        fadeIn?.duration = FADE_TIME.toLong()
        fadeIn?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {}

            override fun onAnimationStart(animation: Animation) {
                relativeFadeOverlay?.visibility = View.VISIBLE
            }
        })

        fadeOut = AlphaAnimation(1F, 0F)
        fadeOut?.interpolator = AccelerateInterpolator()
        fadeOut?.duration = FADE_TIME.toLong()
        fadeOut?.startOffset = FIXED_TIMESTEP.toLong()
        fadeOut?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                relativeFadeOverlay?.visibility = View.GONE
            }

            override fun onAnimationStart(animation: Animation) {
                relativeFadeOverlay?.visibility = View.VISIBLE
            }
        })

        // The TimerTask runs on a background thread, and runOnUiThread moves every update onto the
        // main thread, so the session state is touched from one thread only. dt is measured from
        // the wall clock, so a late tick passes a larger dt and the session time stays accurate.
        timer = Timer()
        currentSystemTime = System.currentTimeMillis()
        timer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    val now = System.currentTimeMillis()
                    update(now - currentSystemTime)
                    // currentSystemTime is advanced even while paused, so resuming does not add
                    // the paused span to currentTime.
                    currentSystemTime = now
                }
            }
        }, 0, FIXED_TIMESTEP.toLong())
    }

    /**
     * Seconds are truncated to whole minutes before the multiplier is applied; a product of zero
     * or less yields 1.
     */
    private fun getValorPoints(tempoEmSegundos: Float): Float {
        val tempoEmMinutos = (tempoEmSegundos.toInt() / 60)
        val calculo = (tempoEmMinutos * workout.multiplier)
        if (calculo <= 0) {
            return 1f
        } else {
            return calculo.toFloat()
        }
    }

    private fun fadeInContainer() {
        // clearAnimation first, so a fade still running is replaced rather than overlapping the
        // new one.
        relativeFadeOverlay?.clearAnimation()
        relativeFadeOverlay?.startAnimation(fadeIn)
    }

    private fun fadeOutContainer() {
        relativeFadeOverlay?.clearAnimation()
        relativeFadeOverlay?.startAnimation(fadeOut)
    }

    /**
     * Same duration rounding and routing as completedTraining, but it logs the quit event and is
     * used only from the give-up path.
     */
    private fun finishTraining() {
        val duration = if ((currentTime.toInt() / 60000) > 0) (currentTime.toInt() / 60000) else 1
        Router.route(activity, "add_exercise/${workout.exerciseId}/$duration")
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putInt("duration", duration)
        firebaseAnalytics.logEvent("quit_exercise", bundle)
        firebaseAnalytics.setUserProperty("quit_exercise", true.toString())
        EventBus.getDefault().post(AccessLevelUpdateEvent())
        finish()
    }

    private fun bindButtonPlay() {
        buttonStartVideo = findViewById(R.id.button_start_training)
        // Starts the session and logs it; the SessionsJob queued here gets 0 and no duration, and
        // only when both ids are set.
        buttonStartVideo?.setOnClickListener {
            playWorkout()
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            firebaseAnalytics.logEvent("played_exercise", Bundle())
            firebaseAnalytics.setUserProperty("played_exercise", true.toString())
            if (workout.id != null && workout.trainingId != null) {
                jobManager.addJobInBackground(SessionsJob(0, workout.trainingId, workout.id, System.currentTimeMillis()))
            }
        }
    }

    private fun playWorkout() {
        startTraining()
        Analytics.customEvent("WorkoutItem Start")
    }

    private fun bindButtonDownload(activity: Activity) {
        buttonDownloadVideo = findViewById(R.id.button_start_training)
        buttonDownloadVideo?.setOnClickListener {
            if (NMUtil.isOnline()) {
                buttonDownloadVideo?.visibility = Button.GONE
                buttonStartVideo?.visibility = Button.VISIBLE
            } else {
                NMUtil.alert(activity, activity.getString(R.string.error_offline_msg))
            }
        }
    }

    /**
     * Hides the start panel, enables the clock by setting isPlaying, loads item 0, and fades the
     * overlay out to reveal it.
     */
    private fun startTraining() {
        findViewById<NestedScrollView>(R.id.relativePlayStartVideo).visibility = View.GONE
        relativeTimerHud?.visibility = View.VISIBLE
        relativeProgressTotal?.visibility = View.VISIBLE
        isPlaying = true
        buttonPause?.setBackgroundResource(R.drawable.icon_pause_training)
        currentExerciseIndex = 0
        loadNewExercise()
        fadeOutContainer()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun bindButtonPause() {
        buttonPause = findViewById<View>(R.id.button_pause)
        buttonPause?.setBackgroundResource(R.drawable.icon_pause_training)
        buttonPause?.setOnClickListener { onClickListenerPlay() }
    }

    /**
     * Shared by the pause button and the resume button, so one handler toggles between the two
     * states.
     */
    private fun onClickListenerPlay() {
        if (isPlaying) {
            onListenerPause()
        } else {
            onListenerPlay()
        }
    }

    /**
     * Resumes video and music from their saved positions and lets update advance again.
     */
    private fun onListenerPlay() {
        buttonPause?.isClickable  = true
        if (exerciseVideoPlayer != null) {
            play(exerciseVideoPlayer)
        }
        if (musicPlayer != null) {
            play(musicPlayer)
        }
        isPlaying = true
        relativeResume?.visibility = View.GONE
    }

    /**
     * Disables the pause button while paused, leaving the resume panel's button as the way back.
     */
    private fun onListenerPause() {
        buttonPause?.isClickable  = false
        if (exerciseVideoPlayer != null) {
            pause(exerciseVideoPlayer)
        }
        if (musicPlayer != null) {
            pause(musicPlayer)
        }
        isPlaying = false
        relativeResume?.visibility = View.VISIBLE
    }

    /**
     * The previous player is stopped and released before a new one replaces it, so only one video
     * player is alive. The new player loops and starts from 0.
     */
    private fun bindVideo(url: String) {
        if (exerciseVideoPlayer != null) {
            exerciseVideoPlayer!!.stop()
            exerciseVideoPlayer!!.release()
        }

        exerciseVideoPlayer = setVideoPath(url, true)
        start(exerciseVideoPlayer)
    }

    /**
     * Builds a fresh looping player for each item, sets its volume from the mute setting and then
     * plays it; workouts without sound never create a music player.
     */
    private fun playMusic(name: String) {
        if (workout.sound == true) {
            if (musicPlayer != null) {
                musicPlayer!!.stop()
                musicPlayer!!.release()
            }

            musicPlayer = prepareRawLocal(name, this, repeat = true)
            updateAudioVolume()
            play(musicPlayer)
        }
    }

    private fun updateAudioVolume() {
        // Muting sets the volume to 0 rather than pausing, so the music keeps its position.
        if(SettingsPreferences.hasMusicSetting) {
            musicPlayer?.volume = 1f
        }else {
            musicPlayer?.volume = 0f
        }
    }
    private fun updateAudioButton() {
        // The button background reflects the current hasMusicSetting value.
        val buttonSound = findViewById<Button>(R.id.button_mute_sound)
        if (SettingsPreferences.hasMusicSetting) {
            buttonSound.background = ContextCompat.getDrawable(this, R.drawable.ic_music_on)
        }else {
            buttonSound.background = ContextCompat.getDrawable(this, R.drawable.ic_music_off)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases every player; the one attached to videoView is the latest exerciseVideoPlayer.
        // The timer is cancelled so no further ticks are posted after destruction.
        musicPlayer?.let {
            it.stop()
            it.release()
        }

        findViewById<PlayerView>(R.id.videoView)?.let { it.player?.release() }
        mediaPlayerBeep?.release()
        mediaPlayerEndBeep?.release()

        timer?.let {
            it.cancel()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses when the activity leaves the foreground; onStop then sees isPlaying false and
        // skips the second pause.
        if (isPlaying) {
            onListenerPause()
        }
    }

    override fun onStop() {
        super.onStop()
        if (isPlaying) {
            onListenerPause()
        }
    }

    private fun loadJson(workouts: List<WorkoutItem>) {
        exercises = workouts
        start()
    }

    override fun onBackPressed() {
        // While a session runs, back only pauses it; leaving takes a second press once it is
        // paused.
        if (isPlaying) {
            onListenerPause()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Seconds before a rest's end during which the next exercise preview plays and the second
         * rest panel shows; PARAM_WORKOUT is the intent extra key for the Serializable Workout.
         */
        const val DEFAULT_PLAY_REST: Long = 15
        const val DEBUG_TIME_MULTIPLIER: Int = 1
        const val PARAM_WORKOUT = "workout"
    }


}
