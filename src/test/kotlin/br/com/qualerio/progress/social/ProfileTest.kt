/*
 * Checks the profile and badge screens reached through the router: another user's header, posts,
 * like action, achievements tab and Instagram link, the error dialog when the profile request
 * fails, and the badge grid with its popup. Assertions read the rendered texts, the fake backend's
 * posts and the intents the screen starts.
 */
package br.com.qualerio.progress.social

import android.content.Intent
import android.view.View
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.activity.popup.PopupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTest : AppTest() {

    @Test
    fun anotherUsersProfileShowsHeaderPostsAchievementsAndInstagram() {
        val me = login()
        val screen = route("profile/u1")
        waitFor("the profile") { "Morning run done!" in texts(screen) }
        assertTrue(texts(screen).containsAll(listOf("Ana Lima", "ana.moves")))

        screen.row("Morning run done!").findViewById<View>(R.id.likeContainer).performClick()
        // The like goes through the post row shown inside the profile, and the check waits until
        // u1's post in the backend holds a like from the logged-in user.
        waitFor("the like") { backend.posts.first { it.user.id == "u1" }.likes.any { it.first == me } }

        screen.findViewById<View>(R.id.buttonAchievements).performClick()
        settle(millis = 200)
        assertTrue("Sharing is caring" in texts(screen))

        screen.findViewById<View>(R.id.instaTxt).performClick()
        val instagram = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instagram.action)
        // The handle shown on the profile becomes a view intent for its Instagram page.
        assertEquals("https://www.instagram.com/ana.moves/", instagram.dataString)
    }

    @Test
    fun profileThatFailsToLoadShowsTheError() {
        login()
        backend.failures["GET /profile/u2"] = 500
        route("profile/u2")
        waitFor("the error") { "Unfortunately something went wrong." in dialogTexts() }
    }

    @Test
    fun badgesShowTheGridAndABadgeOpensItsPopup() {
        login()
        val screen = route("profile/u1/badges")
        waitFor("the badges") { "Sharing is caring" in texts(screen) }
        // The set must hold exactly the section title and the single badge label, so any other
        // visible text fails the test.
        assertEquals(setOf("My rewards", "Sharing is caring"), texts(screen).toSet())

        screen.row("Sharing is caring").findViewById<View>(R.id.imageViewBadge).performClick()
        val popup = next(screen)
        assertTrue(popup is PopupActivity)
        // The badge text may show in the popup activity or in a dialog; runCatching turns the
        // AssertionError that dialog() throws when no dialog is shown into an empty list.
        waitFor("the popup") { "You shared your first post." in texts(popup) + runCatching { dialogTexts() }.getOrDefault(emptyList()) }
    }
}
