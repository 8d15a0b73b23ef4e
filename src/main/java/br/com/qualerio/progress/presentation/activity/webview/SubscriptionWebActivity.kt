/*
 * Shows a subscription checkout flow in a WebView and reports funnel events based on the URLs it
 * visits. onCreate reads an optional source label from the intent and builds the start address
 * from a remote-config flow value plus the user's id and email. It then attaches the client before
 * loadUrl. The client checks each navigation both in shouldOverrideUrlLoading and in
 * onPageStarted. URLs containing "avaliacao/programa" go to logAddToCart and URLs containing
 * "avaliacao/obrigado" go to logPurchase, so first-call flags keep each report to one per activity
 * instance. logPurchase also posts an AccessLevelUpdateEvent and closes the screen.
 */
package br.com.qualerio.progress.presentation.activity.webview

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import br.com.qualerio.progress.R
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.events.AccessLevelUpdateEvent
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.NMUtil
import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.Date
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class SubscriptionWebActivity : WebViewActivity() {

    val TAG_SW = "subs_web"
    /**
     * Cleared on the first logPurchase call. A thank-you URL seen by both shouldOverrideUrlLoading
     * and onPageStarted is therefore reported only once.
     */
    private var isFirstLogPurchase: Boolean = true
    /**
     * Source label sent with both the add-to-cart and purchase analytics events. It stays "" when
     * the intent lacks SUBS_FROM_EVENT or holds null for it.
     */
    private var subsFromEvent: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.extras?.also {
            if (it.containsKey(Router.SUBS_FROM_EVENT))
                subsFromEvent = it.getString(Router.SUBS_FROM_EVENT) ?: ""
        }
        Timber.tag(TAG_SW)
        Analytics.customEvent("Subscribe Viewed")

        // The fluxo value is read from FirebaseRemoteConfig each time the screen is created.
        val builder: Uri.Builder = Uri.parse("https://assessment.service.example/avaliacao/intermediaria")
            .buildUpon()
            .appendQueryParameter("fluxo", FirebaseRemoteConfig.getInstance().getString("fluxo_intermediaria_numee"))
            .appendQueryParameter("userid", AuthPreferences.userId)
            .appendQueryParameter("email", AuthPreferences.userEmail.toString())

        url = builder.build().toString()

        // The client is set before loadUrl, so the very first page start also goes through URL
        // matching and the online check.
        configWebView {
            val webView = findViewById<WebView>(R.id.webView)
            setWebViewClient(webView, getWebViewClient())
            loadUrl()
        }

        // The close button exits with the same slide-down animation used by onBackPressed and
        // logPurchase.
        findViewById<TextView>(R.id.btnClose).setOnClickListener {
            finish()
            overridePendingTransition(R.anim.none_out, R.anim.slide_out_down)
        }
        findViewById<TextView>(R.id.btnClose).visibility = View.VISIBLE

    }

    private fun getWebViewClient() = object : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {

            // Matching is a plain substring test on the whole URL, so the marker text anywhere in
            // it, including the query, counts as a match.
            if (url != null && url.contains("avaliacao/obrigado")) logPurchase(url)
            if (url != null && url.contains("avaliacao/programa")) logAddToCart(url)


            Timber.d(url.toString())

            if (NMUtil.isOnline()) {
                findViewById<View>(R.id.offlineLayoutInclude).findViewById<ProgressBar>(R.id.progressLoading).visibility =
                    View.VISIBLE

            } else {

                findViewById<View>(R.id.offlineLayoutInclude).findViewById<RelativeLayout>(R.id.offlineLayout).visibility =
                    View.VISIBLE
                findViewById<View>(R.id.offlineLayoutInclude).findViewById<TextView>(R.id.subtext).text =
                    errorOfflineMsg
            }

            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            findViewById<View>(R.id.offlineLayoutInclude).findViewById<ProgressBar>(R.id.progressLoading).visibility =
                View.GONE
            super.onPageFinished(view, url)
        }

        // Both matched cases return false, so the WebView still loads the page itself and matching
        // only adds logging. A null request becomes the text "null", matches nothing and goes to
        // super.
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ) = when {
            request?.url.toString().contains("avaliacao/obrigado") -> {
                logPurchase(request?.url.toString())
                false
            }
            request?.url.toString().contains("avaliacao/programa") -> {
                logAddToCart(request?.url.toString())
                false
            }
            else -> super.shouldOverrideUrlLoading(view, request)
        }
    }

    /**
     * The transition is overridden after super so the back exit slides down instead of using the
     * default animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.none_out, R.anim.slide_out_down)
    }

    private fun logAddToCart(url: String?) {
        if (isFirstLogCart) {
            isFirstLogCart = false
            // splitQuery turns the URL's query into a map. plano falls back to "intermediaria_web"
            // when the query has no plano key.
            val queryStrings: Map<String, String> = NMUtil.splitQuery(url)
            val plano: String = queryStrings["plano"] ?: "intermediaria_web"

            ///AppsFlyer
            val afValues: HashMap<String, Any> = HashMap()
            afValues[AFInAppEventParameterName.DATE_A] = NMUtil.dateFormat(Date())
            afValues[AFInAppEventParameterName.REGSITRATION_METHOD] = "programa"
            // CONTENT_ID is added only when a "p" parameter exists. Otherwise the AppsFlyer event
            // carries just the date and registration method.
            if (queryStrings.containsKey("p")) {
                afValues[AFInAppEventParameterName.CONTENT_ID] = queryStrings["p"].toString()
                Timber.d("APPSFLYER ADD_TO_CART: $afValues")
            }

            AppsFlyerLib.getInstance()
                .trackEvent(this, AFInAppEventType.ADD_TO_CART, afValues)


            Analytics.logAddToCart(plano, source = subsFromEvent)

        }

    }

    /**
     * Example: a query of plano=p1&moeda=USD&valor=120.0&valorMensal=10.0&parcelas=12 sends
     * REVENUE 120.0, PRICE 10.0, CURRENCY USD, VALIDATED 12.0, payment "C" and fluxo
     * "intermediaria_web". It also calls Analytics.purchase("p1", "USD", 120.0, subsFromEvent).
     */
    private fun logPurchase(url: String?) {
        if (isFirstLogPurchase) {

            isFirstLogPurchase = false

            Analytics.customEvent("Webview Checkout")
            val queryStrings: Map<String, String> = NMUtil.splitQuery(url)
            val plano: String = queryStrings["plano"] ?: "intermediaria_web"
            val moeda: String = queryStrings["moeda"] ?: "BRL"
            val valorMensal: Double = queryStrings["valorMensal"]?.toDouble() ?: 0.00
            val validated: Double = queryStrings["parcelas"]?.toDouble() ?: 1.00
            val paymentMethod: String = queryStrings["Pagamento"] ?: "C"
            val fluxo: String = queryStrings["fluxo"] ?: "intermediaria_web"
            val valorTotal: Double = queryStrings["valor"]?.toDouble() ?: 0.00

            ///AppsFlyer
            val afValues: HashMap<String, Any> = HashMap()
            afValues[AFInAppEventParameterName.REVENUE] = valorTotal
            afValues[AFInAppEventParameterName.PRICE] = valorMensal
            afValues[AFInAppEventParameterName.CURRENCY] = moeda
            afValues[AFInAppEventParameterName.VALIDATED] = validated
            afValues[AFInAppEventParameterName.DESCRIPTION] = plano
            afValues[AFInAppEventParameterName.PAYMENT_INFO_AVAILABLE] = paymentMethod
            afValues[AFInAppEventParameterName.DATE_A] = "DATE"
            afValues[AFInAppEventParameterName.DESTINATION_A] = fluxo

            ///AppsFlyer
            AppsFlyerLib.getInstance()
                .trackEvent(this, AFInAppEventType.PURCHASE, afValues)

            Analytics.purchase(plano, moeda, valorTotal, subsFromEvent)


            // Posted before finish, so EventBus subscribers hear about the purchase while this
            // screen closes with the slide-down exit.
            EventBus.getDefault().post(AccessLevelUpdateEvent())

            finish()
            overridePendingTransition(R.anim.none_out, R.anim.slide_out_down)
        }
    }
}
