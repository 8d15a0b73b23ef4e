/*
 * Drives the post-detail, comment and likes screens through the app's router against the fake
 * backend, and checks both the views and the backend's stored post. Each test logs in, routes to a
 * feed path built from a post id and waits for a visible text before acting. It then reads
 * `backend.posts`, `backend.requests` or the started-activity queue to confirm the effect. Sending
 * a comment always follows one order: the text is typed, the send button is clicked, and the loop
 * is settled for a second before any assertion.
 */
package br.com.qualerio.progress.social

import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import backend.Post
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.activity.social.LikesActivity
import br.com.qualerio.progress.presentation.activity.social.ThirdPartyProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.time.LocalDateTime

class FeedCommentTest : AppTest() {

    /**
     * Re-reads the fixture list on each access, so assertions made after an action see the post's
     * current comments and likes rather than a copy taken at the start; throws
     * NoSuchElementException if no post belongs to user u1.
     */
    private val ana get() = backend.posts.first { it.user.id == "u1" }

    /**
     * Answers the most recent popup menu by calling its click listener directly with the item of
     * the given id, so a view must have opened that menu first.
     */
    private fun pick(item: Int) {
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
    }

    private fun send(screen: android.app.Activity, text: String) {
        screen.findViewById<EditText>(R.id.edtMessage).setText(text)
        screen.findViewById<View>(R.id.buttonSendMessage).performClick()
        settle(seconds = 1)
    }

    @Test
    fun postShowsItsCommentsTakesACommentALikeAndDeletesOwnComment() {
        val me = login()
        val screen = route("feed/${ana.id}")
        waitFor("the post") { "Great pace!" in texts(screen) }
        assertTrue(texts(screen).containsAll(listOf("Morning run done!", "Ana Lima", "Bruno Costa", "Post from Ana Lima")))

        send(screen, "Well done!")
        waitFor("the new comment") { "Well done!" in texts(screen) }
        // The new comment is appended after the one already on the post, and the count view and
        // the cleared input show that the screen updated after the send.
        assertEquals(listOf("Great pace!", "Well done!"), ana.comments.map { it.text })
        assertEquals("2", screen.findViewById<android.widget.TextView>(R.id.commentsCountTxt).text.toString())
        assertEquals("", screen.findViewById<EditText>(R.id.edtMessage).text.toString())

        screen.findViewById<View>(R.id.likeContainer).performClick()
        // An expected count of 2 means one like was already there; the backend check then confirms
        // the like is stored under the logged-in user.
        waitFor("the like") { screen.findViewById<android.widget.TextView>(R.id.likesCountTxt).text.toString() == "2" }
        assertTrue(ana.likes.any { it.first == me })

        // Only the user's own comment gets the options spinner: the fixture comment's spinner
        // stays GONE, while the new comment's spinner opens the menu whose delete item is picked.
        assertEquals(View.GONE, screen.row("Great pace!").findViewById<View>(R.id.spinnerCommentOptions).visibility)
        screen.row("Well done!").findViewById<View>(R.id.spinnerCommentOptions).performClick()
        pick(R.id.action_comment_delete)
        waitFor("the comment gone") { "Well done!" !in texts(screen) }
        assertEquals(listOf("Great pace!"), ana.comments.map { it.text })
    }

    @Test
    fun emptyCommentIsNotSentAndAFailedOneShowsTheError() {
        login()
        val screen = route("feed/${ana.id}/comment")
        waitFor("the post") { "Great pace!" in texts(screen) }
        send(screen, "   ")
        // A whitespace-only message must produce no POST at all, which the request log shows.
        assertFalse(backend.requests.any { it.method == "POST" })

        // Keyed by method and path, this makes the next comment POST answer 500; afterwards the
        // typed text and the send button must remain so the user can retry, and the post still
        // holds only its original comment.
        backend.failures["POST /feed/${ana.id}/comment"] = 500
        send(screen, "Hello")
        waitFor("the error") { "Unfortunately something went wrong." in dialogTexts() }
        assertEquals("Hello", screen.findViewById<EditText>(R.id.edtMessage).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.buttonSendMessage).visibility)
        assertEquals(1, ana.comments.size)
    }

    @Test
    fun ownerDeletesThePost() {
        val me = login()
        // A post owned by the logged-in user is added to the fixtures so that its options offer
        // the post delete action; the Yes confirmation is needed before the screen finishes and
        // the post leaves the backend.
        val mine = Post("p-mine", me, "My first post", "text", null, LocalDateTime.now())
        backend.posts += mine
        val screen = route("feed/p-mine/comments")
        waitFor("the post") { "My first post" in texts(screen) }
        screen.findViewById<View>(R.id.spinnerCommentOptions).performClick()
        pick(R.id.action_post_delete)
        dialog().withText("Yes").performClick()
        waitFor("the screen closed") { screen.isFinishing }
        assertFalse(mine in backend.posts)
    }

    @Test
    fun likesListsWhoLikedAndOpensTheirProfile() {
        login()
        val screen = route("feed/${ana.id}/likes")
        assertTrue(screen is LikesActivity)
        waitFor("the likes") { "Bruno Costa" in texts(screen) }
        screen.row("Bruno Costa").performClick()
        // Clicking a liker's row should start the profile screen with that user's id as an extra,
        // read here from the activity's start queue.
        val profile = shadowOf(screen).nextStartedActivity
        assertEquals(ThirdPartyProfileActivity::class.java.name, profile.component!!.className)
        assertEquals("u2", profile.getStringExtra(ThirdPartyProfileActivity.PROFILE_USER_ID))

        // A post by u2 is expected to have no likes, so the empty-state view must become visible.
        val none = route("feed/${backend.posts.first { it.user.id == "u2" }.id}/likes")
        waitFor("the empty list") { none.findViewById<View>(R.id.noLikesYet).visibility == View.VISIBLE }
    }
}
