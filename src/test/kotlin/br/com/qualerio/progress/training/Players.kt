package br.com.qualerio.progress.training

import android.app.Activity
import android.content.Intent
import android.view.View
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.activity.loading.LoadingActivity
import br.com.qualerio.progress.presentation.router.Router
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/** Routes [route] from [home] to the loading screen, waits for its Start button and presses it: the intent of the [player] it starts. */
internal fun AppTest.startFromLoading(home: Activity, route: String, player: Class<out Activity>): Intent {
    Router.route(home, route)
    val loading = next(home) as LoadingActivity
    val go = loading.findViewById<View>(R.id.buttonInitTraining)
    waitFor("the loaded workout") { go.visibility == View.VISIBLE }
    go.performClick()
    return shadowOf(loading).nextStartedActivity.also { assertEquals(player.name, it.component!!.className) }
}
