/*
 * Covers the local subscription screen reached through Router. A plain route shows the app's
 * built-in screen, while a remote route reads its screen JSON from the Remote Config key named in
 * the route. Purchases follow the static BillingClient.paid flag: the buy button is tapped once
 * unpaid and once paid, and only the paid tap posts a receipt and closes the screen. The flag and
 * the Remote Config values are static, so the After method resets both to keep the tests
 * independent.
 */
package br.com.qualerio.progress.subscription

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.activity.subscription.LocalSubscriptionActivity
import br.com.qualerio.progress.presentation.activity.subscription.LocalSubscriptionFragment
import br.com.qualerio.progress.presentation.activity.webview.WebViewActivity
import br.com.qualerio.progress.presentation.router.Router
import com.android.billingclient.api.BillingClient
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The local in-app screen: the Remote Config screen (the app's default here) and its plan bought through the billing stand-in. */
class LocalSubscriptionTest : AppTest() {

    /**
     * Runs after every test, because paid and values are static and would otherwise carry into the
     * next test.
     */
    @After
    fun unpaid() {
        BillingClient.paid = false
        FirebaseRemoteConfig.values.clear()
    }

    @Test
    fun showsTheDefaultScreenAndOnlyAPaidPurchaseSendsAReceipt() {
        login()
        val from = open<Activity>()
        Router.route(from, "subscribe_local_inapp")
        val screen = next(from) as LocalSubscriptionActivity
        assertTrue(screen.supportFragmentManager.fragments.single() is LocalSubscriptionFragment)
        val buy = screen.findViewById<ViewGroup>(R.id.containerButtonLocalPlan).getChildAt(0)
        // The buy button gets a click listener only once the store's plan has loaded, so a tap
        // made earlier would do nothing.
        waitFor("the store's plan") { shadowOf(buy).onClickListener != null }
        val shown = texts(screen)
        // The message lists the texts on screen, so a failure shows what was actually there.
        assertTrue(shown.toString(), shown.containsAll(listOf("Oferta exclusiva", "Plano Trimestral", "R\$29,99", "Experimentar Agora",
            "Receitas pré e pós-treino", "Não haverá cobranças se você cancelar antes de 7 dias.")))

        // the store answers unpaid: nothing is sent and the screen stays
        buy.performClick()
        // Gives the unpaid purchase time to finish before the test checks that nothing was sent.
        settle(seconds = 1)
        assertTrue(backend.requests.none { it.path == "/subscription" })
        assertFalse(screen.isFinishing)

        BillingClient.paid = true
        buy.performClick()
        waitFor("the receipt") { backend.requests.any { it.method == "POST" && it.path == "/subscription" } }
        assertTrue(backend.requests.first { it.path == "/subscription" }.body.contains("sub_trimestral_2999"))
        waitFor("the screen to close") { screen.isFinishing }
        // The receipt reaching the backend does not, on its own, mark the user premium.
        assertFalse(AuthPreferences.getIsPremium())
    }

    @Test
    fun aRemoteScreenIsPickedByIdAndItsLinkPlanRoutes() {
        val user = login()
        // The stored email is the value that replaces %email% in the link plan's action.
        AuthPreferences.updateUserEmail(user.email)
        FirebaseRemoteConfig.values["promo"] = """{"screens": [{"id": "a", "title": "Screen A", "plans": []},
            {"id": "b", "title": "Screen B", "plans": [{"type": "Link", "title": "Web plan", "cta": "Pay on the web",
            "actionId": "wkt://webview/https://pay.example/?e=%email%"}]}]}"""
        val from = open<Activity>()
        // The screen id "b" picks the second of the two screens in the promo value. The route
        // segments name the config key (promo) and the push (push-1).
        Router.route(from, "remote_subscription/promo/push-1", Bundle().apply { putString(Router.SUBS_SCREEN_ID, "b") })
        val screen = next(from) as LocalSubscriptionActivity
        assertTrue(texts(screen).containsAll(listOf("Screen B", "Web plan", "Pay on the web")))
        screen.findViewById<ViewGroup>(R.id.containerButtonLocalPlan).getChildAt(0).performClick()
        // The webview prefix of actionId opens WebViewActivity, which gets the rest as its URL
        // with %email% replaced by the stored email.
        assertEquals("https://pay.example/?e=carla@example.com", shadowOf(screen).nextStartedActivity.getStringExtra(WebViewActivity.URL_PARAM))

        // a value that is no screen JSON gives the app's default screen
        FirebaseRemoteConfig.values["promo"] = "{screens"
        // No screen id is passed this time. The unparsable value falls back to the default screen,
        // which shows the built-in offer text.
        Router.route(from, "remote_subscription/promo/push-1")
        assertTrue(texts(next(from)).contains("Oferta exclusiva"))
    }
}
