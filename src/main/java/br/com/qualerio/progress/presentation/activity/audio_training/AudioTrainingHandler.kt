/*
 * A single process-wide object owns at most one ExoPlayer and drives audio-training playback
 * through it. setTrackURL, setTrack and setIdleState each release the current player, build a new
 * one, prepare a progressive source and start playing. Until one of them runs, player is null and
 * the control and seek calls do nothing. setTrack plays a cached local file and registers this
 * object as a listener, so when that track ends the looping silence resource replaces it. The
 * position helpers turn the player's duration and current position into seek targets and progress
 * values.
 */
package br.com.qualerio.progress.presentation.activity.audio_training

import android.graphics.Bitmap
import android.net.Uri
import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.google.android.exoplayer2.util.Util
import timber.log.Timber

object AudioTrainingHandler: Player.EventListener {

    private const val TAG = "AudioTrainingHandlerTAG"

    var player: SimpleExoPlayer? = null
    lateinit var source: ProgressiveMediaSource

    /**
     * This is evaluated once, when the object is initialised and player is still null, so it
     * starts as the string "null" and does not follow later players.
     */
    var mediaId: String = player?.duration.toString()
    var title: String = ""
    var description: String = ""
    var image: Bitmap? = null

    /**
     * This reports the requested state (playWhenReady), so it is also true while the player is
     * buffering.
     */
    fun isPlaying() = player?.playWhenReady ?: false
    fun getDuration() = player?.duration ?: 0
    fun getCurrentPosition() = player?.currentPosition ?: 0

    //Control functions
    fun pause() {
        player?.playWhenReady = false
    }
    fun play() {
        player?.playWhenReady = true
    }
    fun release() {
        player?.release()
        // Nulling after release makes the later safe calls skip instead of reaching a released
        // player.
        player = null
    }

    //Setters
    fun setTrackURL(uri: String){

        // The old player is freed before its replacement is built, so only one instance exists at
        // a time.
        player?.release()
        player = null
        player = SimpleExoPlayer.Builder(WorkoutApplication.context).build()
        val dataSourceFactory = DefaultDataSourceFactory(
            WorkoutApplication.context,
            Util.getUserAgent(WorkoutApplication.context, WorkoutApplication.context.getString(R.string.workout))
        )
        source = ProgressiveMediaSource
            .Factory(dataSourceFactory)
            .createMediaSource(Uri.parse(uri)) // Needs parsing!
        // No listener is added here, so a streamed track does not switch to the silent idle state
        // when it ends.
        player?.prepare(source)
        player?.playWhenReady = true
    }

    fun setTrack(uri: String){

        player?.release()
        player = null
        player = SimpleExoPlayer.Builder(WorkoutApplication.context).build()

        val dataSpec = DataSpec(extractLocalUri(uri))
        val fileDataSource = FileDataSource()
        // The source is opened eagerly. A failure is only printed, and setup continues with the
        // same instance.
        try {
            fileDataSource.open(dataSpec)
        } catch (e: FileDataSource.FileDataSourceException) {
            e.printStackTrace()
        }

        // The factory hands back that one pre-opened source for every request.
        val factory = DataSource.Factory { fileDataSource }

        val mediaSource = ProgressiveMediaSource.Factory(factory)
            .createMediaSource(extractLocalUri(uri))

        player?.prepare(mediaSource)
        player?.repeatMode = Player.REPEAT_MODE_OFF
        player?.playWhenReady = true
        // This is the only place the listener is attached, so only local tracks lead to
        // setIdleState when they end.
        player?.addListener(this)
    }

    fun setIdleState(){
        player?.release()
        player = null
        player = SimpleExoPlayer.Builder(WorkoutApplication.context).build()

        val dataSpec = DataSpec(RawResourceDataSource.buildRawResourceUri(R.raw.silence))
        val rawResourceDataSource = RawResourceDataSource(WorkoutApplication.context)
        try {
            rawResourceDataSource.open(dataSpec)
        } catch (e: FileDataSource.FileDataSourceException) {
            e.printStackTrace()
        }

        val factory = DataSource.Factory { rawResourceDataSource }

        val mediaSource = ProgressiveMediaSource.Factory(factory)
            .createMediaSource(rawResourceDataSource.uri!!)

        player?.prepare(mediaSource)
        player?.playWhenReady = true
        // With REPEAT_MODE_ALL the silence loops indefinitely, and this player has no listener
        // attached.
        player?.repeatMode = Player.REPEAT_MODE_ALL
    }

    // Maps a URL to the file of the same name in the app's cache directory
    private fun extractLocalUri(url: String): Uri{
        // For "a/b/track.mp3/", the trailing empty segment is dropped, giving
        // "<cacheDir>/track.mp3". An empty string leaves no segments, and the index lookup throws.
        val pathSegments = url.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val fileName = pathSegments[pathSegments.size - 1]

        return Uri.parse(WorkoutApplication.context.applicationContext.cacheDir.absolutePath + "/" + fileName)
    }

    /**
     * Only STATE_ENDED is acted on; every other state change is ignored.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if(playbackState == Player.STATE_ENDED){
            setIdleState()
            Timber.tag(TAG).d("Idle state set")
        }
    }

    override fun onLoadingChanged(isLoading: Boolean) {}
    override fun onPositionDiscontinuity(reason: Int) {}
    override fun onRepeatModeChanged(repeatMode: Int) {}
    override fun onSeekProcessed() {}
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    fun seekToPercentage(percentage: Int) {
        // The input is clamped to 0..100, and multiplying before dividing keeps precision. For
        // example, 25 with a 200000 ms duration seeks to 50000.
        val chosenPercentage = when {
            percentage < 0 -> 0
            percentage > 100 -> 100
            else -> percentage
        }
        try {
            player?.seekTo(
                getDuration() * chosenPercentage / 100
            )
        } catch (e: IllegalStateException){
            Timber.tag(TAG).d(e.toString())
        }
    }

    fun seekToMilliseconds(milliseconds: Long) {
        val chosenMilliseconds = when {
            milliseconds < 0 -> 0
            // The target is clamped to 0..duration. For example, forwarding 5 s from 58000 ms on a
            // 60000 ms track gives 63000, which becomes 60000.
            milliseconds > getDuration() -> getDuration()
            else -> milliseconds
        }
        try {
            player?.seekTo(chosenMilliseconds)
        } catch (e: IllegalStateException){
            Timber.tag(TAG).d(e.toString())
        }
    }

    fun forwardSeconds(seconds: Int){
        // Using 1000L keeps the offset arithmetic in Long.
        seekToMilliseconds(getCurrentPosition() + seconds * 1000L)
    }

    fun backSeconds(seconds: Int){
        seekToMilliseconds(getCurrentPosition() - seconds * 1000L)
    }

    fun getPercentageInt(): Int {
        // This gives 0..100. For example, 30000 of 120000 ms gives 25. With no player the duration
        // is 0, and the integer division throws ArithmeticException.
        return ((getCurrentPosition() * 100) / getDuration()).toInt()
    }

    fun getPercentageLong(): Int {
        // This gives per-mille (0..1000): 30000 of 120000 ms gives 250.
        return ((getCurrentPosition() * 1000) / getDuration()).toInt()
    }

    fun stop() {
        // Unlike release, stop keeps the instance, so a later setter still releases it.
        player?.stop()
    }

}
