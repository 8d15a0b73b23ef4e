/*
 * Opens the coming-soon screen through the comingsoon/dance route without logging in, checks its
 * text, and checks that its cancel button finishes it.
 */
package br.com.qualerio.progress.training

import android.app.Activity
import android.view.View
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.activity.comingsoon.ComingSoonActivity
import br.com.qualerio.progress.presentation.router.Router
import org.junit.Assert.assertTrue
import org.junit.Test

class ComingSoonTest : AppTest() {

    @Test
    fun comingSoonClosesOnCancel() {
        val home = open<Activity>()
        Router.route(home, "comingsoon/dance")
        val screen = next(home) as ComingSoonActivity
        assertTrue(texts(screen).contains("Coming soon"))
        screen.findViewById<View>(R.id.cancelButton).performClick()
        assertTrue(screen.isFinishing)
    }
}
