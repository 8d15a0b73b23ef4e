/*
 * Drives the profile tab of MainActivity against what each test seeds in the backend. One test
 * walks the header, the enlarged avatar, the Instagram link, achievements and the edit button.
 * Another forces GET /profile to finish synchronously, and the last likes and deletes an own post.
 * Clicks whose effect is posted to the main looper are followed by idle(), while changes that need
 * a backend answer are polled with waitFor.
 */
package br.com.qualerio.progress.main

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Log
import backend.Post
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import com.afollestad.materialdialogs.WhichButton
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.time.LocalDateTime

/** The profile tab (ProfileFragment): the GET /profile header, own posts, achievements and the edit button. */
class ProfileTabTest : AppTest() {

    /**
     * Runs every task queued on the Robolectric main looper, for clicks whose result is posted
     * rather than applied at once.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun showsTheHeaderPostsAndAchievements() {
        // The handle is set on the returned user before the tab opens, so the profile the tab
        // loads already includes it.
        val me = login(name = "Carla Dias").apply { instagram = "carla.fit" }
        backend.logs += Log("log1", me, "ex-run", "Running", 20, 160, "app")
        backend.posts += Post("post-mine", me, "Ran 20 minutes", "text", null, LocalDateTime.now())
        val main = openTab("profile")
        waitFor("the header") { main.findViewById<TextView>(R.id.nameTxt).text == "Carla Dias" }
        assertEquals("carla.fit", main.findViewById<TextView>(R.id.instaTxt).text.toString())
        assertEquals("1", main.findViewById<TextView>(R.id.weekNumberTxt).text.toString())
        waitFor("the posts") { texts(main).contains("Ran 20 minutes") }
        assertTrue(backend.requests.any { it.method == "GET" && it.path == "/profile" })

        // idle() lets the posted change run before the visibility of the enlarged image is
        // checked.
        main.findViewById<View>(R.id.avatarImg).performClick()
        idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.imageViewEnlarged).visibility)

        main.findViewById<View>(R.id.instaTxt).performClick()
        // The handle becomes an ACTION_VIEW intent to the Instagram profile URL, ending in a
        // slash.
        started(main).let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://www.instagram.com/carla.fit/", it.dataString) }

        main.findViewById<View>(R.id.buttonAchievements).performClick()
        idle()
        assertTrue(texts(main).contains("First step"))
        main.findViewById<View>(R.id.imageViewBadge).performClick()
        started(main).let { assertEquals("PopupActivity", it.target()) }

        main.findViewById<View>(R.id.wktToolbarOptionText).performClick()
        assertEquals("EditProfileActivity", started(main).target())
    }

    @Test
    fun showsTheNameWhenTheProfileAnswersBeforeTheTabListens() {
        login(name = "Carla Dias")
        // Calls run where they are made, so GET /profile answers before onViewCreated returns.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // RxJavaPlugins handlers are global, so the finally block restores the default IO
        // scheduler even when the wait fails; otherwise later tests would also run IO work in
        // place.
        try {
            val main = openTab("profile")
            waitFor("the profile", seconds = 2) { main.findViewById<TextView>(R.id.nameTxt).text == "Carla Dias" }
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null)
        }
    }

    @Test
    fun likesAndDeletesOwnPosts() {
        val me = login()
        backend.posts += Post("post-mine", me, "Ran 20 minutes", "text", null, LocalDateTime.now())
        val main = openTab("profile")
        waitFor("the posts") { texts(main).contains("Ran 20 minutes") }
        val list = main.findViewById<RecyclerView>(R.id.feedRecyclerView)
        // The first row is the seeded post; its like count line reads 1 once the backend has
        // answered.
        list.getChildAt(0).findViewById<View>(R.id.likeContainer).performClick()
        waitFor("the like") { list.getChildAt(0).findViewById<TextView>(R.id.line1).text == "1" }

        list.getChildAt(0).findViewById<View>(R.id.spinnerCommentOptions).performClick()
        // Robolectric's shadow exposes the menu's click listener, which is called directly with
        // the delete item instead of tapping a menu row.
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_post_delete))
        idle()
        // Deleting asks for confirmation in a MaterialDialog. The test checks both that the text
        // left the list and that the backend no longer holds the post.
        dialog().press(WhichButton.POSITIVE)
        waitFor("the deletion") { !texts(main).contains("Ran 20 minutes") }
        assertTrue(backend.posts.none { it.id == "post-mine" })
    }
}
