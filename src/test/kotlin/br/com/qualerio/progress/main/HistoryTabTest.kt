/*
 * Robolectric tests of the history tab's coach chat. Each test logs in and opens the tab. It then
 * checks the chat messages and answer buttons on screen against the backend's recorded GET and
 * POST /chat requests. It also covers a pull to refresh, tapping an answer, and a failed load.
 */
package br.com.qualerio.progress.main

import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.Log
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import com.afollestad.materialdialogs.WhichButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The history tab (WktChatFragment in MainActivity): the coach chat of GET /chat and POST /chat. */
class HistoryTabTest : AppTest() {

    @Test
    fun showsTheChatAndAnswersTheChosenButton() {
        val me = login(name = "Carla")
        // Adds a logged workout for the user, so the chat has "Running" to show.
        backend.logs += Log("log1", me, "ex-run", "Running", 20, 160, "app")
        val main = openTab("history")
        waitFor("the chat") { texts(main).containsAll(listOf("Running", "How is my week?")) }
        assertTrue(backend.requests.any { it.method == "GET" && it.path == "/chat" })
        // pulling to refresh shows the answers once
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(main.findViewById(R.id.swipeWeekChat)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Two GETs mark the reload; settle then lets its answer be drawn before the footer is
        // counted.
        waitFor("the reload") { backend.requests.count { it.method == "GET" && it.path == "/chat" } == 2 }
        settle(1)
        // After the reload the footer holds one set of answer buttons, not one per load.
        assertEquals(1, main.findViewById<ViewGroup>(R.id.footerViewChat).childCount)

        var button: View = main.window.decorView.withText("How is my week?")!!
        // Climbs from the text view to its enclosing answer button, which carries the click
        // listener; with no such ancestor, the climb reaches a parent that is not a View and
        // throws.
        while (button.id != R.id.roundedCornerButton) button = button.parent as View
        button.performClick()
        waitFor("the coach's answer") { texts(main).containsAll(listOf("This week you have 160 of 300 points.", "Thanks!")) }
        // The POST names the chat state that the chosen answer leads to.
        assertTrue(backend.requests.any { it.path == "/chat" && it.method == "POST" && it.body.contains("state_chat_week") })
    }

    @Test
    fun aFailedLoadShowsTheError() {
        login()
        backend.failures["GET /chat"] = 500
        val main = openTab("history")
        waitFor("the error") { runCatching { dialogTexts().contains(main.getString(R.string.error)) }.getOrDefault(false) }
        // A failed load leaves no answer buttons in the footer.
        assertTrue((main.findViewById<ViewGroup>(R.id.footerViewChat)).childCount == 0)
        dialog().press(WhichButton.NEGATIVE)
    }
}
