/*
 * Opens the coach chat screen through "chat" routes, with or without a starting state id, and
 * answers by tapping the button that holds a given label. The first request to /chat is a POST
 * carrying the state id and the user's token when a state is given, and a GET when none is. An
 * injected server failure shows an error dialog, and the same answer can then be sent again. After
 * the activity is recreated there is still one chat fragment, and its state is posted a second
 * time.
 */
package br.com.qualerio.progress.other

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.activity.numee_chat.WktChatActivity
import br.com.qualerio.progress.presentation.activity.numee_chat.WktChatFragment
import br.com.qualerio.progress.presentation.router.Router
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class CoachChatTest : AppTest() {

    /**
     * Returns the activity that the route started from a fresh home activity.
     */
    private fun chat(route: String): WktChatActivity {
        val home = open<Activity>()
        Router.route(home, route)
        return next(home) as WktChatActivity
    }

    /** Taps the answer button with this label. */
    private fun answer(screen: Activity, label: String) {
        // Searches the view tree depth first for the first TextView whose text equals the label
        // exactly, and returns null when none matches.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == label) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The !! throws a NullPointerException when the label is not on screen.
        var button = find(screen.window.decorView)!!
        // The label's own TextView is not what gets clicked; the loop climbs parents until it
        // reaches the view with id roundedCornerButton, so the label must sit inside such a
        // button.
        while (button.id != R.id.roundedCornerButton) button = button.parent as View
        button.performClick()
    }

    @Test
    fun startedFromAStateItAsksAndTheAnswerEndsTheChat() {
        val user = login("Carla")
        val screen = chat("chat/state_feedback_start")
        waitFor("the question") { texts(screen).containsAll(listOf("Nice work, Carla! How did it feel?", "Easy", "Just right", "Too hard")) }
        // The first request to /chat is the one that started the conversation.
        val first = backend.requests.first { it.path == "/chat" }
        assertEquals("POST", first.method)
        // The body is passed as the assertion message, so a failure prints it.
        assertTrue(first.body, first.body.contains("\"id\":\"state_feedback_start\""))
        assertEquals(user.token, first.authorization)

        answer(screen, "Too hard")
        waitFor("the end of the chat") { screen.isFinishing }
        // The answer goes out in the last request, and its answer id is state_feedback_hard even
        // though the tapped label is Too hard.
        assertTrue(backend.requests.last().body.contains("\"answer\":\"state_feedback_hard\""))
        // The reply must be saved on the user's chat, which holds messages as maps with a "text"
        // key.
        assertTrue(user.chat.any { it["text"] == "Thanks for telling me. Take a rest day and try again." })
    }

    @Test
    fun withoutAStateItShowsTheHistoryAndAFailedAnswerCanBeRetried() {
        login()
        val screen = chat("chat")
        waitFor("the answers") { texts(screen).contains("How is my week?") }
        // Without a state id the chat starts by loading with a GET.
        assertEquals("GET", backend.requests.first { it.path == "/chat" }.method)

        // Failures are keyed by "METHOD path"; while this entry is present, every POST /chat
        // answers 500.
        backend.failures["POST /chat"] = 500
        answer(screen, "How is my week?")
        waitFor("the error") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(screen.getString(R.string.login_chat_unfortunately)))
        // The dialog is dismissed so the next tap reaches the screen.
        ShadowDialog.getLatestDialog().dismiss()

        backend.failures.clear()
        answer(screen, "How is my week?")
        // Only the start of the reply is matched, because the rest of the sentence is not fixed
        // here.
        waitFor("the reply") { texts(screen).any { it.startsWith("This week you have 0 of") } }
    }

    @Test
    fun recreatedItKeepsOneChatThatPostsItsState() {
        login("Carla")
        val home = open<Activity>()
        Router.route(home, "chat/state_feedback_start")
        // Building the activity through a controller from the routed intent is what makes
        // recreate() available.
        val controller = Robolectric.buildActivity(WktChatActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        waitFor("the question") { texts(controller.get()).contains("Too hard") }
        // recreated, as on rotation
        controller.recreate()
        waitFor("the question again") { texts(controller.get()).contains("Too hard") }
        // Exactly one WktChatFragment must exist after recreation; a second one would mean the
        // fragment was added again.
        assertEquals(1, controller.get().supportFragmentManager.fragments.count { it is WktChatFragment })
        // The two POSTs are one before and one after recreation, so the state is posted again and
        // is not replaced by a GET.
        assertEquals(listOf("POST", "POST"), backend.requests.filter { it.path == "/chat" }.map { it.method })
    }
}
