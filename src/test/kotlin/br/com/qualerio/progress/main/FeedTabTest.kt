/*
 * Robolectric tests of the feed tab against the backend that AppTest starts. Each test logs in,
 * opens the tab, and waits until the expected post texts show. It then acts on rows, found by
 * their post text, and checks both the screen and the backend's recorded requests and posts. Rows
 * are looked up again after every action, because the list rebinds them and a view held from
 * before may show another post.
 */
package br.com.qualerio.progress.main

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.Post
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.activity.main.MainActivity
import com.afollestad.materialdialogs.WhichButton
import com.crashlytics.android.answers.Answers
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.time.LocalDateTime

/** The feed tab (FeedFragment): GET /feed, pull to refresh, likes, deleting one's own post, and where a post's parts lead. */
class FeedTabTest : AppTest() {

    /**
     * containsAll of no texts is true, so openFeed with no arguments returns after the first
     * looper tick.
     */
    private fun openFeed(vararg shows: String) = openTab("feed").also { main ->
        waitFor("the feed") { texts(main).containsAll(shows.toList()) }
    }

    /** The row of the post whose text is [text]. */
    private fun MainActivity.row(text: String): View {
        // Only the list's attached children are searched: a post scrolled out of view has no row,
        // and first() then throws NoSuchElementException.
        val list = findViewById<RecyclerView>(R.id.feedRecyclerView)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.commentTxt).text.toString() == text }
    }

    /**
     * Runs the main looper's tasks that are due now without moving its clock, unlike waitFor and
     * settle, which advance it 50 ms at a time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun listsPostsLikesThemAndOpensCommentsLikesAndTheAuthor() {
        login()
        val main = openFeed("Morning run done!", "Ana Lima")
        val post = backend.posts.first { it.text == "Morning run done!" }
        val row = main.row("Morning run done!")
        assertEquals("1", row.findViewById<TextView>(R.id.line1).text)

        row.findViewById<View>(R.id.likeContainer).performClick()
        // The like toggles: the count goes from 1 to 2 here, and the second tap below brings it
        // back to 1.
        waitFor("the like") { main.row("Morning run done!").findViewById<TextView>(R.id.line1).text == "2" }
        assertTrue(backend.requests.any { it.method == "POST" && it.path == "/feed/${post.id}/like" })
        main.row("Morning run done!").findViewById<View>(R.id.likeContainer).performClick()
        waitFor("the unlike") { main.row("Morning run done!").findViewById<TextView>(R.id.line1).text == "1" }

        main.row("Morning run done!").findViewById<View>(R.id.commentsCountTxt).performClick()
        // The comment count opens the post's comments with its id, the like count opens the
        // likers, and the avatar opens the author's profile with their user id.
        started(main).let { assertEquals("FeedCommentActivity", it.target()); assertEquals(post.id, it.getStringExtra("postId")) }
        main.row("Morning run done!").findViewById<View>(R.id.line1).performClick()
        assertEquals("LikesActivity", started(main).target())
        main.row("Morning run done!").findViewById<View>(R.id.image).performClick()
        started(main).let { assertEquals("ThirdPartyProfileActivity", it.target()); assertEquals("u1", it.getStringExtra("userid")) }
    }

    @Test
    fun pullToRefreshShowsNewPostsAndTheOwnerDeletesHisPost() {
        val me = login()
        // the post's image comes late, as on a slow network: the refresh gives its row to the new post meanwhile
        backend.delays["GET /media/run.png"] = 1500
        val main = openFeed("Morning run done!")
        backend.posts += Post("post-mine", me, "My first 5k", "text", null, LocalDateTime.now())
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipeFeed)
        // The private refresh listener is taken by reflection and called directly, which is what a
        // swipe gesture ends in.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener
        refresh.onRefresh()
        waitFor("the new post") { texts(main).containsAll(listOf("My first 5k", "Morning run done!")) }
        // the served image is smaller than the placeholder art
        val placeholder = main.getDrawable(R.drawable.ic_noun_photo_placeholder)!!.intrinsicWidth
        // The image counts as loaded once the row's drawable no longer has the placeholder's
        // width; it arrives after the refresh has rebound the rows.
        waitFor("the late image") { main.row("Morning run done!").findViewById<ImageView>(R.id.contentImage).drawable.intrinsicWidth != placeholder }
        // A text-only post shows no image, and another user's post shows no options button; only
        // the owner's row below is tapped.
        assertEquals(View.GONE, main.row("My first 5k").findViewById<View>(R.id.contentImage).visibility)
        assertEquals(View.GONE, main.row("Morning run done!").findViewById<View>(R.id.spinnerCommentOptions).visibility)

        main.row("My first 5k").findViewById<View>(R.id.spinnerCommentOptions).performClick()
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's click listener is called directly with the delete item.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_post_delete))
        // The confirmation dialog appears only once the queued main-looper work has run.
        idle()
        dialog().press(WhichButton.POSITIVE)
        waitFor("the deletion") { !texts(main).contains("My first 5k") }
                assertTrue(backend.posts.none { it.id == "post-mine" })

        // a post liked as a refresh drops it: the like's late answer finds no row for it
        val errors = mutableListOf<Throwable>()
        // RxJava sends errors that have no subscriber to deliver them to this handler, so the
        // empty list checked at the end shows that the late like answer raised none.
        RxJavaPlugins.setErrorHandler { errors += it }
        try {
            val run = backend.posts.first { it.text == "Morning run done!" }
            // The app logs an Answers "like" event, and a higher count than before marks that the
            // delayed like has been answered.
            fun likesAnswered() = Answers.getInstance().events.count { it.name == "like" }
            val answered = likesAnswered()
            backend.delays["POST /feed/${run.id}/like"] = 1500
            main.row("Morning run done!").findViewById<View>(R.id.likeContainer).performClick()
            waitFor("the like") { backend.requests.any { it.path == "/feed/${run.id}/like" } }
            // The post is removed on the server before the refresh, so the refreshed list drops
            // its row while the like is still pending.
            backend.posts -= run
            refresh.onRefresh()
            waitFor("the refresh") { !texts(main).contains("Morning run done!") }
            waitFor("the like's answer") { likesAnswered() > answered }
        } finally {
            // Resetting in finally keeps the collecting handler from reaching later tests, even
            // when a wait fails.
            RxJavaPlugins.setErrorHandler(null)
        }
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun aFailedLoadOffersARetry() {
        login()
        backend.failures["GET /feed"] = 500
        val main = openTab("feed")
        // runCatching counts a throw from dialogTexts, while no dialog is shown yet, as "not yet".
        waitFor("the error") { runCatching { dialogTexts().contains(main.getString(R.string.error)) }.getOrDefault(false) }
        // Cleared before the retry, so the button's reload gets the normal feed.
        backend.failures.clear()
        dialog().press(WhichButton.POSITIVE)
        waitFor("the feed") { texts(main).contains("Morning run done!") }
    }
}
