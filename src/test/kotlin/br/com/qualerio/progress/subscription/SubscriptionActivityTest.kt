/*
 * Exercises the native subscription screen opened by the subscribe_inapp route, which takes its
 * content from the backend's screen call and its plans from the billing client. The plan container
 * holds the screen's argument views followed by one card per plan, so with two plans the count is
 * five and the plan cards sit at indices 3 and 4. An unpaid purchase leaves both the screen and
 * the backend untouched, while a paid one posts a receipt and closes the screen. A failed screen
 * call shows a dialog whose positive button loads the screen again.
 */
package br.com.qualerio.progress.subscription

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.activity.subscription.SubscriptionActivity
import br.com.qualerio.progress.presentation.activity.webview.WebViewActivity
import br.com.qualerio.progress.presentation.router.Router
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.android.billingclient.api.BillingClient
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The native in-app screen: the backend's subscription screen, the store's plans, buying through the billing stand-in. */
class SubscriptionActivityTest : AppTest() {

    @After
    fun unpaid() {
        // Resets the static flag so that a paid setting never reaches the next test.
        BillingClient.paid = false
    }

    private fun openScreen(): SubscriptionActivity {
        val from = open<Activity>()
        Router.route(from, "subscribe_inapp")
        return next(from) as SubscriptionActivity
    }

    /** The arguments, then one card a plan. */
    private fun plans(screen: SubscriptionActivity) = screen.findViewById<ViewGroup>(R.id.containerSubs)

    @Test
    fun listsThePlansAndAnUnpaidPurchaseLeavesTheUserOut() {
        login()
        val screen = openScreen()
        // Five children means three argument views plus the two plan cards, so the test waits
        // until both plans have arrived.
        waitFor("the plans") { plans(screen).childCount == 5 }
        val shown = texts(screen)
        assertTrue(shown.toString(), shown.containsAll(listOf("Go premium", "Every training, a plan made for you",
            "All trainings and classes", "Chat with the coach", "Monthly plan", "R$ 19,99 per period", "Annual plan", "R$ 119,99 per period")))

        // Index 3 is the first plan card. Unpaid, the tap only logs add-to-cart: the screen stays
        // open, nothing is posted and the user is not premium.
        plans(screen).getChildAt(3).performClick()
        // Lets the unpaid purchase run its course before the negative checks below.
        settle(seconds = 1)
        assertEquals(AFInAppEventType.ADD_TO_CART, AppsFlyerLib.getInstance().events.last().first)
        assertFalse(screen.isFinishing)
        assertTrue(backend.requests.none { it.path == "/subscription" })
        assertFalse(AuthPreferences.getIsPremium())

        // The terms text opens WebViewActivity with the terms URL as its URL extra.
        screen.findViewById<View>(R.id.textViewSubsTerms).performClick()
        assertEquals("http://terms.example/termos-e-condicoes-de-uso/",
            shadowOf(screen).nextStartedActivity.getStringExtra(WebViewActivity.URL_PARAM))
    }

    @Test
    fun aPaidPurchaseSendsItsReceiptAndTheServerStillDecides() {
        login()
        BillingClient.paid = true
        val screen = openScreen()
        waitFor("the plans") { plans(screen).childCount == 5 }
        // Index 4 is the second plan card, whose product id sub_yearly must appear in the receipt.
        plans(screen).getChildAt(4).performClick()

        waitFor("the receipt") { backend.requests.any { it.method == "POST" && it.path == "/subscription" } }
        val receipt = backend.requests.first { it.path == "/subscription" }.body
        // The receipt names the platform and the product; the message prints the body if either is
        // missing.
        assertTrue(receipt, receipt.contains("\"android\"") && receipt.contains("sub_yearly"))
        waitFor("the screen to close") { screen.isFinishing }
        // the backend refuses every receipt: no one becomes premium
        assertFalse(AuthPreferences.getIsPremium())
    }

    @Test
    fun aServerErrorOffersARetry() {
        login()
        // Failure entries are keyed by method and path. This one makes the screen call answer 500,
        // which brings up the error dialog.
        backend.failures["GET /subscription/screen"] = 500
        val screen = openScreen()
        waitFor("the error") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(texts(dialog.view).contains(screen.getString(R.string.login_chat_unfortunately)))

        // The failure is cleared before the retry, so the positive button's reload succeeds and
        // the plans appear.
        backend.failures.clear()
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("the plans") { plans(screen).childCount == 5 }
    }
}
