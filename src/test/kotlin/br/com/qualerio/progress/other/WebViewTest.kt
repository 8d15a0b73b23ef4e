/*
 * Drives the in-app web views that the router opens. WebViewActivity loads the URL that follows
 * "webview/" and sends headers identifying the user and locale. Its WebViewClient decides what to
 * do with each tapped link. A checkout thank-you URL posts an AccessLevelUpdateEvent, logs an
 * AppsFlyer purchase and closes the screen. A link in the app's own scheme routes back into the
 * app. TermOfUseActivity shows an offline view while no network is active, and loads the terms
 * after a refresh once the network is back.
 */
package br.com.qualerio.progress.other

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.events.AccessLevelUpdateEvent
import br.com.qualerio.progress.presentation.activity.more.TermOfUseActivity
import br.com.qualerio.progress.presentation.activity.webview.WebViewActivity
import br.com.qualerio.progress.presentation.router.Router
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebViewTest : AppTest() {

    /**
     * Starts the routed screen from a fresh activity and returns it.
     */
    private fun route(path: String): Activity {
        val home = open<Activity>()
        Router.route(home, path)
        return next(home)
    }

    /** A link the user taps in the page. */
    private fun tap(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun loadsThePageWithTheUsersHeaders() {
        val user = login()
        val screen = route("webview/https://web.fitapp.example/meal_plan") as WebViewActivity
        val web = shadowOf(screen.findViewById<WebView>(R.id.webView))
        // The page may load after the screen starts, so the test waits for the URL.
        waitFor("the page") { web.lastLoadedUrl == "https://web.fitapp.example/meal_plan" }
        val headers = web.lastAdditionalHttpHeaders
        assertEquals(user.token, headers["Authorization"])
        // In this test environment the language headers are expected to be en, en and US.
        assertEquals("en", headers["Language"])
        assertEquals("en", headers["Locale"])
        assertEquals("US", headers["Country"])
        assertEquals(user.id, headers["User-Id"])
    }

    @Test
    fun aCheckoutThankYouPageRefreshesAccessAndCloses() {
        login()
        val screen = route("webview/https://web.fitapp.example/avaliacao/programa?plano=anual") as WebViewActivity
        val view = screen.findViewById<WebView>(R.id.webView)
        val refreshed = mutableListOf<AccessLevelUpdateEvent>()
        // This anonymous subscriber collects every AccessLevelUpdateEvent posted while it is
        // registered.
        val listener = object { @Subscribe fun on(e: AccessLevelUpdateEvent) { refreshed += e } }
        EventBus.getDefault().register(listener)
        // The finally block unregisters the listener even when an assertion fails, so it does not
        // stay on the default EventBus that other tests share.
        try {
            // false tells the WebView to go on loading the thank-you URL while the app reacts to
            // it.
            assertFalse(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, tap("https://web.fitapp.example/avaliacao/obrigado?valor=99.9&plano=anual")))
            assertEquals(1, refreshed.size)
            assertTrue(screen.isFinishing)
            // The recorded events are name-and-values pairs; the test takes the last PURCHASE.
            val purchase = AppsFlyerLib.getInstance().events.last { it.first == AFInAppEventType.PURCHASE }.second
            // The URL's valor=99.9 must arrive as af_revenue with the number 99.9, not the string.
            assertEquals(99.9, purchase["af_revenue"])
        } finally {
            EventBus.getDefault().unregister(listener)
        }
    }

    @Test
    fun theAppsOwnLinksRouteBackIntoTheApp() {
        login()
        val screen = route("webview/https://web.fitapp.example/lives") as WebViewActivity
        val view = screen.findViewById<WebView>(R.id.webView)
        // true means the app handled the link itself: feed/p7/likes starts a screen that receives
        // postId p7.
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, tap("${Router.getScheme()}://feed/p7/likes")))
        assertEquals("p7", next(screen).intent.getStringExtra("postId"))
        // An ordinary page on the same site is left to the WebView.
        assertFalse(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, tap("https://web.fitapp.example/faq")))
    }

    @Test
    fun theTermsOfUseLoadOnceOnline() {
        // Any activity can provide the connectivity service. The current network info is kept so
        // it can be restored later.
        val manager = open<Activity>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = manager.activeNetworkInfo
        val network = shadowOf(manager)
        // A null active network makes the app see itself as offline.
        network.setActiveNetworkInfo(null)
        val screen = route("tos") as TermOfUseActivity
        val web = screen.findViewById<WebView>(R.id.primary_webview)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.offline).visibility)
        assertEquals(View.GONE, web.visibility)
        // The title stays visible while the offline view is shown.
        assertTrue(texts(screen).contains("Terms of use"))

        network.setActiveNetworkInfo(online)
        // The refresh button checks the network again and loads the page.
        screen.findViewById<View>(R.id.imageRefresh).performClick()
        assertEquals(View.VISIBLE, web.visibility)
        // The expected URL is the tn_root_url string resource with /tos appended.
        assertEquals(screen.getString(R.string.tn_root_url) + "/tos", shadowOf(web).lastLoadedUrl)
    }
}
