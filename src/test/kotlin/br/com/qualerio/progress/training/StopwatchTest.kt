/*
 * These tests drive AudioTrainingActivity as a free stopwatch and as an outdoor audio workout.
 * Robolectric only records startService calls, so startService() takes the recorded intent,
 * initialises WorkManager, and builds StopwatchService with create() and startCommand(). Each test
 * calls it after pressing Start and destroys the returned controller once the screen has asked for
 * the service to stop. Progress is read from the screen's text views through text(), and backend
 * sessions are checked with posted(), which matches a POST to an exact path. Both tests end by
 * confirming with yes(), then check the summary intent, the stopped service and the
 * complete-session POST.
 */
package br.com.qualerio.progress.training

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import androidx.work.WorkManager
import android.view.View
import android.widget.TextView
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.activity.audio_training.AudioTrainingActivity
import br.com.qualerio.progress.presentation.activity.audio_training.MapResumeActivity
import br.com.qualerio.progress.presentation.activity.loading.LoadingActivity
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.service.StopwatchService
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The audio / GPS workout and the free stopwatch, with StopwatchService started by the host as Android would. */
@Config(qualifiers = "w411dp-h891dp")
class StopwatchTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Settling 200 ms after the positive button lets the effects of the click run before the next
     * assertion.
     */
    private fun yes() {
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        settle(millis = 200)
    }

    /** Starts the service the screen asked for, as the system does (with WorkManager, which its provider starts). */
    private fun startService() = shadowOf(app).nextStartedService.let {
        // WorkManager.initialize throws if it was already initialised, so runCatching keeps a
        // second initialisation harmless.
        runCatching { WorkManager.initialize(app, androidx.work.Configuration.Builder().build()) }
        assertEquals(StopwatchService::class.java.name, it.component!!.className)
        // nextStartedService pops the recorded intent, so each start request can be turned into a
        // running service only once. startCommand gets flags 0 and start id 1.
        Robolectric.buildService(StopwatchService::class.java, it).create().startCommand(0, 1)
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Matches the method and the full path exactly, so a start-session POST does not satisfy a
     * wait for complete.
     */
    private fun posted(path: String) = backend.requests.any { it.method == "POST" && it.path == path }

    @Test
    fun indoorStopwatchRunsInTheServiceAndFinishesOnTheSummary() {
        login()
        val home = open<Activity>()
        Router.route(home, "stopwatch/ex-run")
        val started = Robolectric.buildActivity(AudioTrainingActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        var screen = started.get()
        val indoors = screen.getString(R.string.running_mode_description_indoors)
        // The indoors button is clicked again on every check until the description reads the
        // indoors text, so a click made before the screen accepts it is simply repeated.
        waitFor("the exercise") {
            screen.findViewById<View>(R.id.buttonIndoorsAudioTraining).performClick()
            screen.text(R.id.textRunningDescription) == indoors
        }
        screen.findViewById<View>(R.id.buttonStartAudioTraining).performClick()
        val service = startService()
        // Clock texts are zero-padded "HH:MM:SS", so string order matches time order; for example,
        // "00:00:10" >= "00:00:01".
        waitFor("a second on the clock") { screen.text(R.id.textAudioTime) >= "00:00:01" }
        assertEquals("Running", screen.text(R.id.textSegmentName))
        // single() requires exactly one notification, and its title extra must be the exercise
        // name.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Running", notification.extras.getCharSequence("android.title").toString())
        // started and completed under the same exercise
        waitFor("the start session") { posted("/training/stopwatch/ex-run/session/start") }

        // a recreated screen (say, after a rotation) takes the running session back from the saved context
        screen = started.recreate().get()
        waitFor("two seconds on the clock") { screen.text(R.id.textAudioTime) >= "00:00:02" }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.layoutAudioTrainingInit).visibility)
        // The recreated screen must reattach to the running session without asking for a new
        // service.
        assertEquals(null, shadowOf(app).nextStartedService)

        // pause: the clock stops
        screen.findViewById<View>(R.id.buttonProgressSegmentAudio).performClick()
        // 300 ms lets the pause take effect before the clock is read. The next five seconds must
        // leave the reading unchanged.
        settle(millis = 300)
        val paused = screen.text(R.id.textAudioTime)
        settle(seconds = 5)
        assertEquals(paused, screen.text(R.id.textAudioTime))

        screen.findViewById<View>(R.id.buttonFinishAudioTraining).performClick()
        yes()
        val summary = shadowOf(screen).nextStartedActivity
        assertEquals(MapResumeActivity::class.java.name, summary.component!!.className)
        assertEquals("ex-run", summary.getStringExtra("audioExerciseIdExtras"))
        // With at least a second on the clock before pausing, the summary's duration must be at
        // least 1000 ms.
        assertTrue(summary.getLongExtra("audioDurationExtras", 0) >= 1000)
        // The screen asks for StopwatchService to stop, and Robolectric records that request. The
        // service itself is then destroyed by hand.
        assertEquals(StopwatchService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertTrue(screen.isFinishing)
        waitFor("the complete session") { posted("/training/stopwatch/ex-run/session/complete") }
    }

    @Test
    fun outdoorRunTakesLocationsIntoDistanceAndItsRouteIntoTheSummary() {
        login()
        val home = open<Activity>()
        Router.route(home, "loadingAudioWorkout/t-run/w1")
        val loading = next(home) as LoadingActivity
        val go = loading.findViewById<View>(R.id.buttonInitTraining)
        waitFor("the audio cues") { go.visibility == View.VISIBLE }
        // The loading screen lists the workout and its audio segments before Start appears.
        assertTrue(texts(loading).containsAll(listOf("Walk and run", "Warm-up walk", "Easy run")))
        go.performClick()
        val screen = next(loading) as AudioTrainingActivity
        screen.findViewById<View>(R.id.buttonOutdoorsAudioTraining).performClick()
        // the battery optimisation question, then the GPS one while location is not in high accuracy
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(screen.getString(R.string.disable_battery_optimization)))
        yes()
        // Answering yes opens the battery optimisation settings.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        // location denied once: start asks for it again
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        screen.findViewById<View>(R.id.buttonStartAudioTraining).performClick()
        // Start asks only for fine location while the rationale flag is set.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).lastRequestedPermission?.requestedPermissions?.single())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Battery-saving mode is not high accuracy, so Start shows the GPS question instead of
        // starting the service.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING)
        screen.findViewById<View>(R.id.buttonStartAudioTraining).performClick()
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(screen.getString(R.string.gps_is_inactive_message)))
        yes()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).nextStartedActivity.action)
        // No service may be started while location is not in high accuracy.
        assertEquals(null, shadowOf(app).nextStartedService)
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
        screen.findViewById<View>(R.id.buttonStartAudioTraining).performClick()
        val service = startService()
        waitFor("the first segment") { screen.text(R.id.textSegmentName) == "Warm-up walk" }
        // Next and previous move between the two segments without touching the clock or the
        // service.
        screen.findViewById<View>(R.id.buttonNext).performClick()
        waitFor("the next segment") { screen.text(R.id.textSegmentName) == "Easy run" }
        screen.findViewById<View>(R.id.buttonPrevious).performClick()
        waitFor("the previous segment") { screen.text(R.id.textSegmentName) == "Warm-up walk" }

        val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // two fixes 7 s apart, as the 6 s location request takes them
        listOf(0.0, 0.001).forEachIndexed { i, north ->
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // Each fix is stamped 7 s after the previous one and carries the current elapsed
                // realtime, and 2.5 m/s is the speed reported with it.
                latitude = -23.55 + north; longitude = -46.63; speed = 2.5f; time = System.currentTimeMillis() + i * 7000
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            settle(seconds = 7)
        }
        // distanceBetween gives the metres between the two simulated fixes, 0.001 degrees of
        // latitude apart. That figure, as an int, is what the screen must show.
        val metres = FloatArray(1).also { Location.distanceBetween(-23.55, -46.63, -23.549, -46.63, it) }[0].toInt()
        assertEquals(screen.getString(R.string.meters_mask, metres), screen.text(R.id.textDistance))

        // back asks before leaving; the run goes on to its finish
        screen.onBackPressed()
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(screen.getString(R.string.leave_workout_message)))
        // Cancelling the leave dialog keeps the run going, so finish is still reachable.
        ShadowDialog.getLatestDialog().cancel()
        screen.findViewById<View>(R.id.buttonFinishAudioTraining).performClick()
        yes()
        // the summary's route outlives the stopped service, which clears the live one
        val summary = shadowOf(screen).nextStartedActivity
        assertEquals(StopwatchService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Only the two simulated fixes reach the summary's route.
        assertEquals(2, (summary.getSerializableExtra("audioLocationsExtras") as List<*>).size)
        assertEquals(metres, summary.getIntExtra("audioDistanceExtras", 0))
        service.destroy()
        // The complete session is posted under the loaded workout's path, t-run/w1.
        waitFor("the complete session") { posted("/training/t-run/w1/session/complete") }
    }
}
