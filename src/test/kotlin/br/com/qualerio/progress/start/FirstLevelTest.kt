/*
 * Checks the screen shown after the first level. Its messages, read from the string array
 * resource, appear one at a time, and its button opens the main screen's plan tab and finishes the
 * screen. The screen is reached by routing "first_level" from a bare host activity.
 */
package br.com.qualerio.progress.start

import android.app.Activity
import android.view.View
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.activity.first_level.FirstLevelActivity
import br.com.qualerio.progress.presentation.activity.main.MainActivity
import br.com.qualerio.progress.presentation.router.Router
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class FirstLevelTest : AppTest() {

    @Test
    fun messagesShowOneAfterAnotherThenTheButtonOpensThePlan() {
        login()
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        Router.route(home, "first_level")
        val intro = next(home) as FirstLevelActivity
        val messages = intro.resources.getStringArray(R.array.after_first_lvl_messages).toList()
        settle(millis = 1000)
        // After one second only the first message may be visible; filtering to the array's strings
        // ignores any other text on the screen.
        assertEquals(messages.take(1), texts(intro).filter { it in messages })
        waitFor("every message") { texts(intro).containsAll(messages) }

        intro.findViewById<View>(R.id.buttonFirstLvlNext).performClick()
        val plan = shadowOf(intro).nextStartedActivity
        assertEquals(MainActivity::class.java.name to "plan", plan.component!!.className to plan.getStringExtra(MainActivity.PARAM_FRAGMENT))
        // The pair compares the class name and the fragment extra in one assertion, and the screen
        // must also be finishing.
        assertEquals(true, intro.isFinishing)
    }
}
