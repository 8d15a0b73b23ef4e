/*
 * Checks the alarm settings screen, opened through Router from a plain activity. It shows the
 * logged-in user's settings from the backend and posts each change under /settings. When GET
 * /settings fails, it falls back to the settings stored locally. A time of day counts as chosen
 * only when its text colour is my_secondary, so chosen() reads the screen by colour alone. Backend
 * effects are polled with waitFor, because each save is a separate request.
 */
package br.com.qualerio.progress.other

import android.app.Activity
import android.widget.CompoundButton
import android.widget.TextView
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.requests.SettingsRequest
import br.com.qualerio.progress.data.preferences.SettingsPreferences
import br.com.qualerio.progress.presentation.activity.menu.AlarmsSettingsActivity
import br.com.qualerio.progress.presentation.router.Router
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AlarmsSettingsTest : AppTest() {

    /**
     * Routes alarms_settings from a bare activity and launches what it started, as the app would.
     */
    private fun alarms(): AlarmsSettingsActivity {
        val home = open<Activity>()
        Router.route(home, "alarms_settings")
        return next(home) as AlarmsSettingsActivity
    }

    private fun Activity.switch(id: Int) = findViewById<CompoundButton>(id)

    /** The exercise times shown as chosen. */
    private fun Activity.chosen() = listOf(R.id.morning, R.id.afternoon, R.id.evening).map { findViewById<TextView>(it) }
        .filter { it.currentTextColor == getColor(R.color.my_secondary) }.map { it.text.toString() }

    /**
     * Counts POST requests to one settings path, used to wait until each setting has been posted
     * back.
     */
    private fun posts(path: String) = backend.requests.count { it.method == "POST" && it.path == path }

    @Test
    fun showsTheServerSettingsAndSavesEachChange() {
        val user = login()
        // Seeds the server-side settings before the screen opens: tracker on and the exercise
        // reminder in the afternoon.
        user.settings["tracker"] = "yes"
        user.settings["alertExercise"] = "afternoon"
        val screen = alarms()
        // what the server holds is shown (and, as the switches turn on, posted back)
        waitFor("the settings") { posts("/settings/tracker") == 1 && posts("/settings/alertExercise") == 1 }
        assertTrue(screen.switch(R.id.trackerSwitch).isChecked)
        assertTrue(screen.switch(R.id.exerciseSwitch).isChecked)
        assertFalse(screen.switch(R.id.sedentarySwitch).isChecked)
        assertEquals(listOf("Afternoon"), screen.chosen())

        screen.findViewById<TextView>(R.id.evening).performClick()
        screen.switch(R.id.sedentarySwitch).performClick()
        screen.switch(R.id.trackerSwitch).performClick()
        // Three taps, three saves: evening replaces afternoon, the sedentary switch turns on and
        // the tracker turns off. The map must hold exactly these values.
        waitFor("the saves") { user.settings == mapOf("tracker" to "no", "alertExercise" to "evening", "alertSedentary" to "yes") }
        assertEquals(listOf("Evening"), screen.chosen())
        // Every settings request must carry the user's token as its authorization.
        assertTrue(backend.requests.filter { it.path.startsWith("/settings") }.all { it.authorization == user.token })

        // turning the reminder off clears it on the server
        screen.switch(R.id.exerciseSwitch).performClick()
        // Turning the exercise switch off stores an empty string for alertExercise and leaves no
        // time shown as chosen.
        waitFor("the reminder off") { user.settings["alertExercise"] == "" }
        assertEquals(emptyList<String>(), screen.chosen())
    }

    @Test
    fun whenTheServerFailsTheStoredSettingsShow() {
        login()
        // Stores settings locally before the screen opens. With GET /settings failing with 500,
        // these stored values are what the switches and the chosen time must show.
        SettingsPreferences.updateNotificationSettings(SettingsRequest("yes", "morning", "yes"))
        backend.failures["GET /settings"] = 500
        val screen = alarms()
        waitFor("the stored settings") { screen.switch(R.id.trackerSwitch).isChecked }
        assertTrue(screen.switch(R.id.sedentarySwitch).isChecked)
        assertTrue(screen.switch(R.id.exerciseSwitch).isChecked)
        assertEquals(listOf("Morning"), screen.chosen())
    }
}
