/*
 * Tests the nutritionist chat, ChatFragment, by adding it straight into a plain AppCompatActivity.
 * For a premium user the fragment registers the user with /users, creates one chat and shows a
 * welcome. Typed messages are posted to the chat's messages path, and the nutritionist's replies
 * arrive by polling. When registration fails, a retry button is shown. A free user causes no
 * /users or /chats calls.
 */
package br.com.qualerio.progress.other

import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.presentation.chat.ChatFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class NutritionistChatTest : AppTest() {

    /**
     * The fragment shows this text once the chat is ready, and the tests wait for it before
     * acting.
     */
    private val welcome = "Hi! I'm your nutritionist. Tell me about your meals."

    /** The chat, reached by no route, shown in an activity. */
    private fun chat(): AppCompatActivity {
        // The host is fully set up so that android.R.id.content exists before the fragment is
        // added.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        APIClient.getReactiveService().getProfile().blockingGet() // the app keeps the profile each answer carries
        // commitNow attaches the fragment synchronously, so its views can be looked up right away.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, ChatFragment()).commitNow()
        return host
    }

    private fun premiumUser() = login("Carla").also {
        // only tests make a user premium
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("cortesy", true).commit()
    }

    /**
     * This is a prefix match, so "/chats" also matches "/chats/1/messages".
     */
    private fun calls(path: String) = backend.requests.filter { it.path.startsWith(path) }

    @Test
    fun registersTheUserAndExchangesMessages() {
        val user = premiumUser()
        val screen = chat()
        waitFor("the welcome") { texts(screen).contains(welcome) }
        // single() fails if the user was registered zero times or more than once.
        val registered = calls("/users").single().body
        assertTrue(registered, registered.contains("\"externalId\":\"${user.id}\"") && registered.contains("\"avatarUrl\":\"https://blob."))
        assertEquals(1, backend.chats.size)

        val box = screen.findViewById<EditText>(R.id.editTextChatBox)
        box.setText("Eggs for breakfast")
        screen.findViewById<View>(R.id.imgSendMessage).performClick()
        // The box must be cleared and the message shown; both conditions are waited on together.
        waitFor("my message") { box.text.isEmpty() && texts(screen).contains("Eggs for breakfast") }
        assertTrue(calls("/chats/1/messages").any { it.method == "POST" && it.body.contains("Eggs for breakfast") })

        // the nutritionist answers from their own app; the chat polls every 6 seconds
        backend.nutritionistSays(backend.chats[0].id, "Add some fruit.")
        // Forty seconds leaves room for several 6-second polls.
        waitFor("the answer", seconds = 40) { texts(screen).contains("Add some fruit.") }
    }

    @Test
    fun hiddenAndShownAgainItPollsAndSends() {
        premiumUser()
        val screen = chat()
        waitFor("the welcome") { texts(screen).contains(welcome) }
        val fragments = screen.supportFragmentManager
        // The single fragment is hidden and shown again; polling and sending must still work
        // afterwards.
        fragments.beginTransaction().hide(fragments.fragments.single()).commitNow()
        fragments.beginTransaction().show(fragments.fragments.single()).commitNow()

        backend.nutritionistSays(backend.chats[0].id, "Add some fruit.")
        waitFor("the answer", seconds = 40) { texts(screen).contains("Add some fruit.") }
        val box = screen.findViewById<EditText>(R.id.editTextChatBox)
        box.setText("Eggs for breakfast")
        screen.findViewById<View>(R.id.imgSendMessage).performClick()
        waitFor("my message") { texts(screen).contains("Eggs for breakfast") }
    }

    @Test
    fun aServerErrorOffersARetry() {
        premiumUser()
        // Registration failing with 500 drives the fragment into its error state before it is even
        // added.
        backend.failures["POST /users"] = 500
        val screen = chat()
        waitFor("the error") { screen.findViewById<View>(R.id.buttonRetry).visibility == View.VISIBLE }
        assertTrue(texts(screen).contains(screen.getString(R.string.something_wrong)))

        backend.failures.clear()
        // With the failure cleared, the retry repeats the setup and reaches the welcome.
        screen.findViewById<View>(R.id.buttonRetry).performClick()
        waitFor("the welcome") { texts(screen).contains(welcome) }
    }

    @Test
    fun aFreeUserIsNotRegistered() {
        login()
        val screen = chat()
        // Waiting a second gives any registration calls time to happen before the test checks that
        // none did.
        settle(1)
        // Both lists are joined and compared with an empty list, so a failure shows which calls
        // were made.
        assertEquals(emptyList<Any>(), calls("/users") + calls("/chats"))
        // The message box stays enabled for a free user even though nothing was registered.
        assertTrue(screen.findViewById<EditText>(R.id.editTextChatBox).isEnabled)
    }
}
