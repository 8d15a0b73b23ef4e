package br.com.qualerio.progress.training

import android.app.Activity
import android.view.View
import android.preference.PreferenceManager
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.activity.loading.LoadingActivity
import br.com.qualerio.progress.presentation.activity.training.VideoTrainingActivity
import br.com.qualerio.progress.presentation.router.Router
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The streamed workout behind its gate. */
class VideoTrainingTest : AppTest() {

    @Test
    fun aLockedStreamSendsAFreeUserToThePaywallAndPlaysForAPremiumOne() {
        login()
        val home = open<Activity>()
        Router.route(home, "loadingWorkout/t-yoga/w1")
        val loading = next(home) as LoadingActivity
        val go = loading.findViewById<View>(R.id.buttonInitTraining)
        waitFor("the streamed workout") { go.visibility == View.VISIBLE }
        go.performClick()
        val stream = shadowOf(loading).nextStartedActivity
        assertEquals(VideoTrainingActivity::class.java.name, stream.component!!.className)

        val locked = stream.extras!!.apply { putBoolean("lockedTraining", true) }
        Router.route(home, "video_training", locked)
        assertTrue(shadowOf(home).nextStartedActivity.component!!.className.contains("Subscription"))

        // only a test may make the user premium
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("cortesy", true).commit()
        Router.route(home, "video_training", locked)
        val screen = next(home) as VideoTrainingActivity
        screen.findViewById<View>(R.id.buttonDownload).performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.relativePlayStartVideo).visibility)
        waitFor("the start session") { backend.requests.any { it.method == "POST" && it.path == "/training/t-yoga/w1/session/start" } }
    }
}
