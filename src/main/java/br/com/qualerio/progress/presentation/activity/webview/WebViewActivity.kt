/*
 * Hosts a WebView that loads a page taken from the launching intent, sending the user's auth and
 * device details as request headers, and turns certain page URLs into analytics and AppsFlyer
 * events. When the intent carries OPEN_PARAM, onCreate runs configWebView, which resets the
 * WebView and clears cookies before its callback loads the page and installs the WebViewClient.
 * The page URL is held in the companion-level url, which onCreate writes and loadUrl reads, so it
 * is shared by every instance. Two one-shot flags keep add-to-cart and purchase events from firing
 * more than once per activity instance, and a purchase URL also closes the screen.
 */
package br.com.qualerio.progress.presentation.activity.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.CountDownTimer
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.events.AccessLevelUpdateEvent
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.NMUtil

import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib

import java.util.Date

import kotlinx.android.synthetic.main.activity_webview.*

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

open class WebViewActivity : BaseActivity() {


    /**
     * Set to false by the first logAddToCart call, so later matching URLs are ignored for this
     * activity instance.
     */
    internal var isFirstLogCart = true
    /**
     * Source label passed to the analytics calls; stays empty unless the intent carries
     * Router.SUBS_FROM_EVENT.
     */
    private var subsFromEvent: String = ""
    private var isFirstLogPurchase = true

    /**
     * url must be assigned before configWebView's callback runs loadUrl, which is why getUrl comes
     * first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_webview)
        url = getUrl()
        this.title = getActivityTitle()

        // Without OPEN_PARAM nothing is loaded and no WebViewClient is installed; open() always
        // sets this extra.
        if (intent.extras?.containsKey(OPEN_PARAM) == true) {
            configWebView { loadUrl()
                setWebViewClient(webView)
            }
        }
        if (intent.extras?.containsKey(Router.SUBS_FROM_EVENT) == true) {
            subsFromEvent = intent.extras?.getString(Router.SUBS_FROM_EVENT) ?: ""
        }

        setupToolbar()
    }
    private fun setupToolbar() {
        supportActionBar?.run {
            setHomeAsUpIndicator(ContextCompat.getDrawable(this@WebViewActivity, R.drawable.ic_arrow_back))
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            // This sets the action bar title after onCreate set the activity title from the
            // intent.
            title = resources.getString(R.string.workout)
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Built fresh on every loadUrl call, so the auth token and user fields reflect AuthPreferences
     * at load time; the headers go only with that first request, not with navigations the page
     * makes itself.
     */
    private fun getHeaders(): Map<String, String> {

        val headers = HashMap<String, String>()
        headers.put("App-Version", "105")
        headers.put("Locale", WorkoutApplication.getLanguage())
        headers.put("Language", WorkoutApplication.getLanguage())
        headers.put("Country", WorkoutApplication.getCountry())
        headers.put("Device-Id", NMUtil.getDeviceId())
        headers.put("Platform", "Android")
        headers.put("Authorization", "${AuthPreferences.authToken}")
        headers.put("User-Id", "" + AuthPreferences.id)
        headers.put("Email", "" + AuthPreferences.userEmail)
        return headers
    }

    /**
     * Falls back to a blank page when the intent has no URL extra; an URL extra that is present
     * but null gives an empty string.
     */
    private fun getUrl(): String {
        return if (intent.extras?.containsKey(URL_PARAM) == true) {
            intent.getStringExtra(URL_PARAM) ?: ""
        } else {
            "about:Blank"
        }
    }

    private fun getActivityTitle(): String {
        return if (intent.hasExtra(TITLE)) {
            (intent.getStringExtra(TITLE) ?: "")
        } else {
            WorkoutApplication.getContext().getString(R.string.app_name)
        }
    }

    protected val errorOfflineMsg: String
        get() = getString(R.string.error_offline_msg)

    companion object {
        const val URL_PARAM = "url"
        const val TITLE = "title"
        const val OPEN_PARAM = "openExtras"
        // Shared across all WebViewActivity instances, so a second instance overwrites the URL the
        // first one would reload on retry.
        var url: String? = null

        // Bundle extras are copied first, so the url argument replaces any URL_PARAM the bundle
        // already carries.
        fun open(activity: Activity, url: String, bundle: Bundle?) {
            val intent = Intent(activity, WebViewActivity::class.java)
            if (bundle != null) {
                intent.putExtras(bundle)
            }
            intent.putExtra(URL_PARAM, url)
            intent.putExtra(OPEN_PARAM, true)
            activity.startActivity(intent)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected fun configWebView(onComplete: () -> Unit) {

        Analytics.customEvent("Webview Viewed")

        webView.webChromeClient = WebChromeClient()

        webView.clearCache(true)
        webView.clearHistory()

        webView.settings.setAllowFileAccess(true)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setAllowFileAccessFromFileURLs(true)
        webView.settings.javaScriptCanOpenWindowsAutomatically = true

        // Blanks the view so content from an earlier page is not shown while cookies are being
        // cleared.
        webView.loadUrl("about:Blank")
        webView.reload()

        val offlineLayout = this.offlineLayoutInclude.findViewById<RelativeLayout>(R.id.offlineLayout)

        // Tapping the offline view retries the load, which runs the online check again.
        offlineLayout.setOnClickListener {
            loadUrl()
        }

        val cookieManager = CookieManager.getInstance()
        if (cookieManager.hasCookies()) {
            // flush writes the emptied cookie store to disk before the page loads, so the new
            // request starts with no stale session cookies.
            cookieManager.removeAllCookies(object : ValueCallback<Boolean> {
                override fun onReceiveValue(removed: Boolean?) {
                    cookieManager.flush()
                    onComplete()
                }
            })
        } else {
            onComplete()
        }
    }

    /**
     * Offline: the current document is emptied, a spinner shows for one second, then the offline
     * view appears. Online: the spinner shows and the page loads with getHeaders.
     */
    protected fun loadUrl() {
        if (!NMUtil.isOnline()) {

            webView.loadUrl("javascript:document.open();document.close();")

            offlineLayoutInclude.findViewById<RelativeLayout>(R.id.offlineLayout).visibility = View.GONE
            offlineLayoutInclude.findViewById<TextView>(R.id.subtext).text = errorOfflineMsg
            offlineLayoutInclude.findViewById<ProgressBar>(R.id.progressLoading).visibility = View.VISIBLE
            // onTick does nothing; a 1000 ms timer with a 1000 ms interval only delays the switch
            // from spinner to offline view.
            object : CountDownTimer(1000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    offlineLayoutInclude.findViewById<ProgressBar>(R.id.progressLoading).visibility = View.GONE
                    offlineLayoutInclude.findViewById<RelativeLayout>(R.id.offlineLayout).visibility = View.VISIBLE
                }
            }.start()
            return
        }
        // A null url skips loading entirely and leaves the spinner state unchanged.
        url?.let { childUrl ->
            offlineLayoutInclude.findViewById<ProgressBar>(R.id.progressLoading).visibility = View.VISIBLE
            offlineLayoutInclude.findViewById<RelativeLayout>(R.id.offlineLayout).visibility = View.GONE
            webView.loadUrl(childUrl, getHeaders())
        }
    }


    /**
     * Passing a client replaces the default one below, and with it the URL-based event logging and
     * the spinner handling.
     */
    protected fun setWebViewClient(webView: WebView, webViewClient: WebViewClient? = null) {
        webView.webViewClient = webViewClient ?: object : WebViewClient() {
            // Runs for every navigation, including redirects the page triggers itself, so it
            // catches the tracked URLs even when shouldOverrideUrlLoading is not called for them.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {

                Timber.tag("webview_url:").d("start -> $url")

                if (url?.contains("avaliacao/obrigado") == true) {
                    logPurchase(url)
                }
                if (url?.contains("avaliacao/programa") == true) {
                    logAddToCart(url)
                }
                offlineLayoutInclude.findViewById<ProgressBar>(R.id.progressLoading).visibility =
                    View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?):
                    Boolean {

                // The app's own scheme links route back into the app.
                if (request?.url.toString().startsWith(Router.getScheme() + "://")) {
                    // Returning true stops the WebView from loading the custom-scheme link, which
                    // Router handles instead.
                    Router.route(this@WebViewActivity, request?.url.toString())
                    return true
                }
                // A null request turns into the text "null" here, so it matches none of these
                // checks and falls through to the default behaviour.
                if (request?.url.toString().contains("avaliacao/obrigado")) {
                    logPurchase(request?.url.toString())
                    // Returning false lets the WebView load the page itself after the event is
                    // logged.
                    return false
                }
                if (request?.url.toString().contains("avaliacao/programa")) {
                    logAddToCart(request?.url.toString())
                    return false
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Timber.tag("webview_url:").d("finish -> $url")

                offlineLayoutInclude.findViewById<ProgressBar>(R.id.progressLoading).visibility = View.GONE
                super.onPageFinished(view, url)
            }
        }
    }

    /**
     * Takes the plan from the "plano" query value, defaulting to "intermediaria_web";
     * af_content_id is added only when a "p" value exists.
     */
    private fun logAddToCart(url: String) {
        if (isFirstLogCart) {
            // To Avoid multiple events
            isFirstLogCart = false

            val urlParams = NMUtil.splitQuery(url)

            val plan: String = urlParams["plano"] ?: "intermediaria_web"

            val eventValues: HashMap<String, Any> = HashMap()
            eventValues["af_date_a"] = NMUtil.dateFormat(Date())
            eventValues["af_registration_method"] = "programa"
            if (urlParams.containsKey("p")) {
                eventValues["af_content_id"] = urlParams["p"].toString()
                Timber.d("APPSFLYER ADD_TO_CART: $eventValues")
            }

            AppsFlyerLib.getInstance().trackEvent(
                this, AFInAppEventType.ADD_TO_CART,
                eventValues
            )

            Analytics.logAddToCart(
                plan,
                source = subsFromEvent
            )

        }
    }


    private fun logPurchase(url: String) {
        if (isFirstLogPurchase) {
            // To Avoid multiple events
            isFirstLogPurchase = false

            Analytics.customEvent("Webview Checkout")

            val urlParams = NMUtil.splitQuery(url)

            val plan: String = urlParams["plano"] ?: "intermediaria_web"
            val currency: String = urlParams["moeda"] ?: "BRL"
            val price: Double = urlParams["valorMensal"]?.toDouble() ?: 0.00
            val validated = urlParams["parcelas"]?.toDouble() ?: 1.00 // number of installments
            val paymentInfoAvailable = urlParams["Pagamento"] ?: "C"
            val destination = urlParams["fluxo"] ?: "intermediaria_web"
            val purchaseValue = urlParams["valor"]?.toDouble() ?: 0.00

            val eventValues: HashMap<String, Any> = HashMap()
            eventValues["af_revenue"] = purchaseValue
            eventValues["af_price"] = price
            eventValues["af_currency"] = currency
            eventValues["af_validated"] = validated
            eventValues["af_description"] = plan
            eventValues["af_payment_info_available"] = paymentInfoAvailable
            eventValues["af_date_a"] = "DATE"
            eventValues["af_destination_a"] = destination

            AppsFlyerLib.getInstance().trackEvent(
                this, AFInAppEventType.PURCHASE,
                eventValues
            )

            Analytics.purchase(
                plan,
                currency,
                purchaseValue,
                subsFromEvent
            )


            // Other subscribers are told to refresh the user's access level before this screen
            // closes.
            EventBus.getDefault().post(AccessLevelUpdateEvent())

            // Ends the activity on the first purchase URL, so the web flow does not continue past
            // it here.
            finish()

            overridePendingTransition(
                R.anim.none_out,
                R.anim.slide_out_down
            )
        }

    }

    override fun onDestroy() {
        // Releases the WebView's resources while the activity's views are still attached, before
        // the base class tears down.
        this.webView.destroy()
        super.onDestroy()
    }
}
