/*
 * Passes lists of Popup values to PopupManager.showPopUps and drives the PopupActivity it starts.
 * The popups appear one after another in list order. The custom, update and rating kinds are
 * MaterialDialogs, and the positive button starts a deep link or opens the store. The fireup,
 * rankup and badge kinds are panels inside the activity. Ratings are posted to /rating with the
 * user's token: a high rating also opens the store, while a low rating first asks for written
 * feedback. The activity finishes once the last popup is handled. OnFireActivity is also checked
 * to keep its panel open across recreation.
 */
package br.com.qualerio.progress.other

import android.app.Activity
import android.view.View
import android.widget.RatingBar
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.Popup
import br.com.qualerio.progress.presentation.activity.on_fire.OnFireActivity
import br.com.qualerio.progress.presentation.activity.popup.PopupActivity
import br.com.qualerio.progress.util.PopupManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PopupTest : AppTest() {

    private fun popups(vararg list: Popup): PopupActivity {
        val home = open<Activity>()
        APIClient.getReactiveService().getProfile().blockingGet() // the app keeps the profile each answer carries
        // The popups are handed over in the order given, and that order is the order they appear
        // in.
        PopupManager.showPopUps(home, list.toList())
        return next(home) as PopupActivity
    }

    /**
     * Each dialog appears after a short delay, so the helper settles 200 ms first. Calling it
     * again after a click returns the next popup's dialog.
     */
    private fun dialog(): MaterialDialog {
        settle(millis = 200)
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    /**
     * This overload reads the texts in the dialog's own window rather than the activity's.
     */
    private fun MaterialDialog.texts() = texts(window!!.decorView)

    /**
     * Only POST requests to /rating count as ratings.
     */
    private fun ratings() = backend.requests.filter { it.method == "POST" && it.path == "/rating" }

    @Test
    fun dialogPopupsShowTheirContentAndButtonsInTurn() {
        val user = login()
        val screen = popups(
            Popup("custom", "New class", "Try the new class", "k1", false, textButtonPositive = "Open", textButtonNegative = "Later",
                deepLinkPositive = "fitapp://feed"),
            Popup("update", "Update", "A new version is out", "k2", false),
            Popup("rating", "Rate us", "Do you like the app?", "k3", false))

        var dialog = dialog()
        assertTrue(dialog.texts().containsAll(listOf("New class", "Try the new class", "Open", "Later")))
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        // The positive button starts an intent whose data is the popup's deep link.
        assertEquals("fitapp://feed", shadowOf(screen).nextStartedActivity.dataString)

        dialog = dialog()
        assertTrue(dialog.texts().containsAll(listOf("Update", "A new version is out")))
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        // The update popup has no deep link, yet its positive button opens the store page for the
        // app's package.
        assertEquals("market://details?id=br.com.qualerio.progress", shadowOf(screen).nextStartedActivity.dataString)

        // a good rating is sent and opens the store
        dialog = dialog()
        assertTrue(dialog.texts().containsAll(listOf("Rate us", "Do you like the app?")))
        // Five stars counts as a good rating.
        dialog.findViewById<RatingBar>(R.id.ratingWorkout).rating = 5f
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("market://details?id=br.com.qualerio.progress", shadowOf(screen).nextStartedActivity.dataString)
        // The rating is sent asynchronously, so the test waits for it.
        waitFor("the rating") { ratings().isNotEmpty() }
        assertTrue(ratings()[0].body, ratings()[0].body.contains("\"rating\":5"))
        assertEquals(user.token, ratings()[0].authorization)
        // After the last popup the activity finishes.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aLowRatingAsksForFeedbackAndSendsIt() {
        login()
        val screen = popups(Popup("rating", "Rate us", "Do you like the app?", "k3", false))
        var dialog = dialog()
        // Two stars counts as a low rating.
        dialog.findViewById<RatingBar>(R.id.ratingWorkout).rating = 2f
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        // A low rating opens no store page.
        assertEquals(null, shadowOf(screen).nextStartedActivity)

        // The low rating leads to a second dialog that has an input field.
        dialog = dialog()
        dialog.getInputField().setText("Too many notifications")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("the feedback") { ratings().isNotEmpty() }
        // The rating and the feedback text are sent together in one POST.
        assertTrue(ratings()[0].body, ratings()[0].body.contains("\"rating\":2") && ratings()[0].body.contains("Too many notifications"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun fireRankAndBadgePopupsShowInTurn() {
        login()
        val screen = popups(
            Popup("fireup", "On fire", "Three days in a row", "f", true),
            Popup("rankup", "Level 2", "You reached level 2", "r", true),
            Popup("badge", "First log", "You logged your first workout", "b", true, shareable = true))

        // Each panel is given a second to appear.
        settle(1)
        // The activity shows no action bar for these full-screen popups.
        assertNull(screen.supportActionBar)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutModalFire).visibility)
        screen.findViewById<View>(R.id.imageViewModalFireClose).performClick()
        settle(1)
        // The screen's texts are passed as the message, so a failure shows what was on screen.
        assertTrue(texts(screen).toString(), texts(screen).containsAll(listOf("Level 2", "You reached level 2", "Next")))
        screen.findViewById<View>(R.id.buttonLevelUpNext).performClick()
        settle(1)
        assertTrue(texts(screen).toString(), texts(screen).containsAll(listOf("First log", "You logged your first workout", "Share")))
        // The badge is still showing, so the activity has not finished yet.
        assertFalse(screen.isFinishing)
        // Pressing back on the last popup ends the screen.
        screen.onBackPressed()
        settle(1)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun onFireOpensAndClosesItsPanel() {
        // The activity is built directly here, without going through the router.
        val controller = Robolectric.buildActivity(OnFireActivity::class.java).setup()
        settle(1)
        assertNull(controller.get().supportActionBar)
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.layoutOnFire).visibility)
        // recreated, as on rotation, the panel stays open and close still closes the screen
        val screen = controller.recreate().get()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutOnFire).visibility)
        screen.findViewById<View>(R.id.imageViewCloseOnFire).performClick()
        settle(1)
        assertTrue(screen.isFinishing)
    }
}
