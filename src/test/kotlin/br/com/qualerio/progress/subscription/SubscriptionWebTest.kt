/*
 * Opens the web checkout and cancel routes and checks the URL and headers the WebView was told to
 * load, reading them back through Robolectric's WebView shadow. openPage logs in, stores the
 * user's email, routes from a plain activity and returns the started activity together with its
 * WebView. The thank-you page is then simulated by calling the WebView client directly, once
 * through onPageStarted and once through shouldOverrideUrlLoading, and each call is checked for
 * the purchase event it logs.
 */
package br.com.qualerio.progress.subscription

import android.app.Activity
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.router.Router
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The web checkout and cancel pages: the page is outside, the URL and headers built for the user are the result. */
class SubscriptionWebTest : AppTest() {

    @After
    fun noRemoteValues() = FirebaseRemoteConfig.values.clear()

    private fun openPage(route: String): Pair<Activity, WebView> {
        val user = login()
        // The stored email is what appears URL-encoded in the page address and unencoded in the
        // Email header.
        AuthPreferences.updateUserEmail(user.email)
        val from = open<Activity>()
        Router.route(from, route)
        val page = next(from)
        return page to page.findViewById(R.id.webView)
    }

    @Test
    fun checkoutOpensTheUsersPageAndItsThankYouPageClosesIt() {
        FirebaseRemoteConfig.values["fluxo_intermediaria_numee"] = "anual"
        val (page, web) = openPage("subscribe_web")
        val user = backend.users.last()
        waitFor("the page") { shadowOf(web).lastLoadedUrl?.startsWith("https://") == true }
        // The fluxo parameter carries the fluxo_intermediaria_numee value "anual", and the @ of
        // the email appears encoded as %40.
        assertEquals("https://assessment.service.example/avaliacao/intermediaria?fluxo=anual&userid=${user.id}&email=carla%40example.com",
            shadowOf(web).lastLoadedUrl)
        val headers = shadowOf(web).lastAdditionalHttpHeaders
        // The headers carry the user's token, id and email exactly as the backend issued them.
        assertEquals(listOf(user.token, user.id, user.email), listOf(headers["Authorization"], headers["User-Id"], headers["Email"]))

        // the outside page ends on its thank-you address: the purchase is logged and the checkout closes
        web.webViewClient.onPageStarted(web, "https://assessment.service.example/avaliacao/obrigado?plano=anual&valor=119.9", null)
        val (event, values) = AppsFlyerLib.getInstance().events.last()
        // The plano query value becomes the af_description of the purchase event.
        assertEquals(AFInAppEventType.PURCHASE to "anual", event to values["af_description"])
        assertTrue(page.isFinishing)
    }

    @Test
    fun aLinkToTheThankYouPageLogsThePurchaseItNames() {
        val (_, web) = openPage("subscribe_web")
        waitFor("the page") { shadowOf(web).lastLoadedUrl?.startsWith("https://") == true }
        val thanks = Uri.parse("https://assessment.service.example/avaliacao/obrigado?plano=mensal&valor=19.9")
        // WebResourceRequest is an interface, so this anonymous object supplies the thank-you URL
        // as a main-frame GET with a user gesture.
        web.webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = thanks
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        val (event, values) = AppsFlyerLib.getInstance().events.last()
        // No fluxo is configured in this test, so the description "mensal" can only come from the
        // URL's plano value.
        assertEquals(AFInAppEventType.PURCHASE to "mensal", event to values["af_description"])
    }

    @Test
    fun cancelOpensTheCancelPageForTheUsersEmail() {
        val (page, web) = openPage("cancel_subscribe_web")
        waitFor("the page") { shadowOf(web).lastLoadedUrl?.startsWith("https://") == true }
        // The cancel page gets the encoded email and a fixed servico value, and the activity title
        // comes from the cancel_subscription string.
        assertEquals("https://cancel.service.example/cancelamento/auth/index?email=carla%40example.com&servico=numee", shadowOf(web).lastLoadedUrl)
        assertEquals(page.getString(R.string.cancel_subscription), page.title)
    }
}
