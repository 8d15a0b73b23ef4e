/*
 * Checks which activity Router starts for the subscription routes by reading the intent
 * Robolectric recorded on the source activity, without launching that activity. Remote Config
 * flags and the language are changed between routes inside one test, and each decision is read
 * right after its own route call, so the order of setting and routing matters. The After method
 * restores the static Remote Config values and the JVM default locale.
 */
package br.com.qualerio.progress.subscription

import android.app.Activity
import android.os.Bundle
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.presentation.activity.subscription.LocalSubscriptionActivity
import br.com.qualerio.progress.presentation.activity.subscription.SubscriptionActivity
import br.com.qualerio.progress.presentation.activity.webview.SubscriptionWebActivity
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.helpers.LocaleChangeHelper
import com.appsflyer.AppsFlyerLib
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/** The paywall dispatcher: Remote Config and the language pick the web, local or native screen; a remote screen goes to the local one. */
class PaywallTest : AppTest() {

    /**
     * Captured when the test instance is built, before any test changes the locale, so that After
     * can put it back.
     */
    private val locale = Locale.getDefault()

    @After
    fun noRemoteValues() {
        FirebaseRemoteConfig.values.clear()
        // the language choice also sets the JVM's default locale
        Locale.setDefault(locale)
    }

    /**
     * Returns only the class name of the next started intent. The `!!` fails the test if that
     * intent has no explicit component.
     */
    private fun paywall(from: Activity): String {
        Router.route(from, "subscription")
        return shadowOf(from).nextStartedActivity.component!!.className
    }

    @Test
    fun routesToTheInAppScreensWithTheirExtras() {
        login()
        val from = open<Activity>()

        Router.route(from, "subscription", Bundle().apply { putString(Router.SUBS_FROM_EVENT, "menus") })
        val inapp = shadowOf(from).nextStartedActivity
        assertEquals(SubscriptionActivity::class.java.name, inapp.component!!.className)
        assertEquals("menus", inapp.getStringExtra(Router.SUBS_FROM_EVENT))
        // Starting the in-app paywall also logs an initiated-checkout event, as the most recent
        // tracked event.
        assertEquals("af_initiated_checkout", AppsFlyerLib.getInstance().events.last().first)

        // The segment after "subscription" is passed on as the screen id extra.
        Router.route(from, "subscription/s2")
        val screen = shadowOf(from).nextStartedActivity
        assertEquals(SubscriptionActivity::class.java.name, screen.component!!.className)
        assertEquals("s2", screen.getStringExtra(Router.SUBS_SCREEN_ID))

        // The full scheme URL routes the same way as the bare route. Its two segments become the
        // remote id extra and the push id extra.
        Router.route(from, "${Router.getScheme()}://remote_subscription/promo/push-1")
        val remote = shadowOf(from).nextStartedActivity
        assertEquals(LocalSubscriptionActivity::class.java.name, remote.component!!.className)
        assertEquals("promo", remote.getStringExtra(Router.SUBS_REMOTE_ID))
        assertEquals("push-1", remote.getStringExtra(Router.SUBS_PUSH_ID))
    }

    @Test
    fun remoteConfigAndTheLanguagePickTheScreen() {
        login()
        val from = open<Activity>()
        // With local_inapp_purchase on, the plain subscription route goes to the local screen.
        FirebaseRemoteConfig.values["local_inapp_purchase"] = true
        assertEquals(LocalSubscriptionActivity::class.java.name, paywall(from))

        // inapp_webview_br only takes effect under pt. Under en the local screen is still chosen,
        // and under pt the web screen wins.
        FirebaseRemoteConfig.values["inapp_webview_br"] = true
        LocaleChangeHelper.setNewLocale(from, "en")
        assertEquals(LocalSubscriptionActivity::class.java.name, paywall(from))
        LocaleChangeHelper.setNewLocale(from, "pt")
        assertEquals(SubscriptionWebActivity::class.java.name, paywall(from))
    }
}
