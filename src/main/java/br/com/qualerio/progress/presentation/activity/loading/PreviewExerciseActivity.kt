/*
 * Shows a workout item's description and formatted duration over a full-screen root, then slides a
 * preview panel up once the first layout pass is done. Only after that slide-up ends does looping
 * video playback start. A boolean extra picks the source: an HLS stream over HTTP, or a file in
 * the app cache dir named after the URL's last path segment. Back and taps on the root both run
 * the same visibility toggle, which stops the video, slides the panel down and finishes with no
 * transition. The player pauses in onStop, resumes in onStart and is released in onDestroy.
 */
package br.com.qualerio.progress.presentation.activity.loading

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import br.com.qualerio.progress.R
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.WorkoutItem
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.util.extensions.formatSecondsToMostSignificant
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import timber.log.Timber

class PreviewExerciseActivity : BaseActivity() {

    /**
     * Filled from WORKOUT_ITEM_EXTRA. Its url must be non-null by the time the slide-up animation
     * ends, because that handler asserts it with !!.
     */
    private var workoutItem: WorkoutItem? = null
    private lateinit var slideUpAnimation: Animation
    private lateinit var slideDownAnimation: Animation
    private var exoPlayer: SimpleExoPlayer? = null
    /**
     * Stays false unless the extra is present, which selects the local cached-file path.
     */
    private var isStreaming: Boolean = false

    companion object {
        const val WORKOUT_ITEM_EXTRA = "workoutItemExtra"
        const val WORKOUT_IS_STREAMING = "workoutIsBoolean"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading_preview_exercise)

        intent.extras?.let {
            if (it.containsKey(WORKOUT_ITEM_EXTRA)) {
                workoutItem = it.getSerializable(WORKOUT_ITEM_EXTRA) as WorkoutItem
            }
            if (it.containsKey(WORKOUT_IS_STREAMING)) {
                isStreaming = it.getBoolean(WORKOUT_IS_STREAMING)
            }
        }

        // Durations set here replace whatever the animation resources define: 300 ms to slide up,
        // 450 ms to slide down.
        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_up)
        slideUpAnimation.duration = 300
        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.up_bottom)
        slideDownAnimation.duration = 450
        // Only on a fresh start. After recreation from saved state no listener is registered, so
        // the panel is not slid up automatically.
        if (savedInstanceState == null) {
            val viewTreeObserver: ViewTreeObserver = findViewById<FrameLayout>(R.id.layoutPreviewRoot).viewTreeObserver
            if (viewTreeObserver.isAlive) {
                // Waits for a global layout so the panel has been measured before it animates. The
                // listener removes itself, so the slide-up runs once.
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        slideAnimation(findViewById<LinearLayout>(R.id.layoutPreview))
                        findViewById<FrameLayout>(R.id.layoutPreviewRoot).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        }
        // A tap anywhere on the root goes through onBackPressed, so it toggles the panel exactly
        // as Back does.
        findViewById<FrameLayout>(R.id.layoutPreviewRoot).setOnClickListener {
            onBackPressed()
        }
        Analytics.customEvent("exercise_preview")
        findViewById<TextView>(R.id.textPreviewExerciseName).text = workoutItem?.description
        findViewById<TextView>(R.id.textPreviewExerciseDuration).text = workoutItem?.duration?.formatSecondsToMostSignificant(this)

    }

    private fun extractLocalUri(url: String): Uri {

        // last non-empty path segment is the cached file name
        val subStrings: Array<String> = url.split(Regex("/")).dropLastWhile { it.isEmpty() }.toTypedArray()
        val mediaFileName = subStrings[subStrings.size - 1]
        return Uri.parse("${this.applicationContext.cacheDir.absolutePath}/${mediaFileName}")


    }

    /**
     * super is not called, so Back never finishes the activity directly. Finishing happens only in
     * the slide-down end handler.
     */
    override fun onBackPressed() {
        val previewLayout = findViewById<LinearLayout>(R.id.layoutPreview)
        slideAnimation(previewLayout)
    }

    /**
     * Chooses a direction from the current visibility: a hidden panel is shown and slides up, a
     * visible one slides down.
     */
    private fun slideAnimation(view: View) {

        if (view.visibility != View.VISIBLE) {

            view.startAnimation(slideUpAnimation)

            view.visibility = View.VISIBLE

            slideUpAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {
                    Timber.d("onAnimationRepeat")
                }

                override fun onAnimationEnd(animation: Animation?) {
                    // Playback begins only once the slide-up has finished, so no video loads while
                    // the panel is moving.
                    if (isStreaming) prepareExoPlayerForStreaming(workoutItem?.url!!) else prepareExoPlayerFromFileUri(workoutItem?.url!!)
                }

                override fun onAnimationStart(animation: Animation?) {
                    Timber.d("onAnimationStart")
                }

            })

        } else {
            view.startAnimation(slideDownAnimation)
            slideDownAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {
                    Timber.d("onAnimationRepeat")
                }

                override fun onAnimationEnd(animation: Animation?) {
                    // overridePendingTransition(0, 0) after finish suppresses the default exit
                    // animation, since the slide-down already served as one.
                    view.visibility = View.GONE
                    finish()
                    overridePendingTransition(0, 0)
                }

                override fun onAnimationStart(animation: Animation?) {
                    // The video stops and its view hides as soon as the slide-down starts, before
                    // the panel has moved away.
                    exoPlayer?.stop()
                    findViewById<PlayerView>(R.id.videoViewPreview).visibility = View.GONE
                }

            })
        }
    }

    private fun prepareExoPlayerForStreaming(url: String) {

        val bandwidthMeter = DefaultBandwidthMeter.Builder(this).build()
        // The HTTP source gets a user agent built from the workout string and shares the bandwidth
        // meter.
        val dataSourceFactory = DefaultHttpDataSourceFactory(Util.getUserAgent(this, getString(R.string.workout)), bandwidthMeter)
        val hlsDataSourceFactory = DefaultHlsDataSourceFactory(dataSourceFactory)
        val videoSource = HlsMediaSource.Factory(hlsDataSourceFactory)
                .createMediaSource(Uri.parse(url))
        exoPlayer = SimpleExoPlayer.Builder(this).build()
        // The event logger only reports playback events to the log. It does not affect what the
        // player shows.
        val eventLogger = EventLogger(
                DefaultTrackSelector(
                        this)
        )
        exoPlayer?.addAnalyticsListener(eventLogger)
        findViewById<PlayerView>(R.id.videoViewPreview).player = exoPlayer
        exoPlayer?.prepare(videoSource)
        // Loops the stream indefinitely, and playback starts as soon as enough is buffered.
        exoPlayer?.repeatMode = Player.REPEAT_MODE_ALL
        exoPlayer?.playWhenReady = true
    }

    private fun prepareExoPlayerFromFileUri(uri: String) {

        exoPlayer = SimpleExoPlayer.Builder(this).build()

        val eventLogger = EventLogger(DefaultTrackSelector(this))

        exoPlayer?.addAnalyticsListener(eventLogger)

        exoPlayer?.repeatMode = Player.REPEAT_MODE_ALL
        val playerView = findViewById<PlayerView>(R.id.videoViewPreview)
        playerView.player = exoPlayer

        // The DataSpec points at the cached file derived from the URL, not at the remote URL
        // itself.
        val dataSpec = DataSpec(extractLocalUri(uri))
        val fileDataSource = FileDataSource()
        // Opens the file up front so a missing or unreadable file is reported to analytics, tagged
        // with the workout description. Preparation still continues after the failure.
        try {
            fileDataSource.open(dataSpec)
        } catch (e: FileDataSource.FileDataSourceException) {
            Analytics.logVideoException(this, "prepareExoPlayerFromFileUri", e, hashMapOf("workout" to (workoutItem?.description ?: "error")))
            e.printStackTrace()
        }
        // The factory hands back the same already-opened data source instance on every call.
        val factory: DataSource.Factory = DataSource.Factory { fileDataSource }
        val videoSource = ProgressiveMediaSource.Factory(factory).createMediaSource(dataSpec.uri)

        exoPlayer?.prepare(videoSource)
        exoPlayer?.playWhenReady = true
    }

    override fun onStart() {
        super.onStart()
        // Resumes playback paused in onStop. The player is null until the slide-up has finished,
        // so this is then a no-op.
        exoPlayer?.playWhenReady = true
    }

    override fun onStop() {
        // Held still while the screen is in the background
        exoPlayer?.playWhenReady = false
        super.onStop()
    }

    override fun onDestroy() {
        // Releases the player's resources. This is null-safe when playback never started.
        exoPlayer?.release()
        super.onDestroy()
    }
}
