/*
 * Reaches the subscription admin presenter by building a SettingsFragment and injecting it through
 * the application component, without attaching the fragment to an activity. The first call posts
 * the email to the prepare path and stores the returned token in AuthPreferences. A later call
 * answers from that stored token without posting again. An email the backend rejects reaches the
 * error callback and leaves no token stored.
 */
package br.com.qualerio.progress.subscription

import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.fragments.SettingsFragment
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The subscription admin token (DS service), through the presenter the app injects into Settings; nothing calls it yet. */
class SubscriptionAdminTest : AppTest() {

    /**
     * A new fragment is built and injected on each call, so the token reuse checked below cannot
     * rest on state held by a fragment.
     */
    private fun presenter() = SettingsFragment().also { WorkoutApplication.component.inject(it) }.subsAdminPresenter

    /**
     * Keeps only the prepare posts, so that the test can read their body and count them.
     */
    private fun prepared() = backend.requests.filter { it.method == "POST" && it.path == "/v2/assinatura/assinatura/prepare" }

    @Test
    fun postsTheEmailAndKeepsTheTokenReturned() {
        val user = login()
        var token: String? = null
        presenter().getSubsAdminToken(user.email, { token = it })
        waitFor("the token") { token != null }
        assertEquals(token, AuthPreferences.subscriptionToken)
        // The body is parsed as JSON, and its email field must match the logged-in user's email.
        assertEquals(user.email, JsonParser.parseString(prepared().single().body).asJsonObject["email"].asString)

        // the kept token answers without asking again
        var again: String? = null
        presenter().getSubsAdminToken(user.email, { again = it })
        waitFor("the kept token") { again != null }
        assertEquals(token, again)
        // There is still only one prepare post, so the second answer came from the stored token.
        assertEquals(1, prepared().size)
    }

    @Test
    fun anUnknownEmailKeepsNoToken() {
        login()
        var error: Throwable? = null
        // The success callback is left empty; only the error callback is awaited.
        presenter().getSubsAdminToken("nobody@example.com", {}, { error = it })
        waitFor("the error") { error != null }
        assertNull(AuthPreferences.subscriptionToken)
    }
}
