/*
 * Opens a subscription-cancellation page in a WebView. The address is a fixed base with the
 * signed-in user's email and a fixed service value added as query parameters. onCreate logs an
 * analytics event, stores the address in url and sets up the action bar. Inside the configWebView
 * block it calls loadUrl and then attaches its own WebViewClient. That client shows a loading
 * spinner when a page starts while online, or an offline panel with errorOfflineMsg when offline.
 * It hides the spinner whenever a page finishes.
 */
package br.com.qualerio.progress.presentation.activity.webview

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import br.com.qualerio.progress.R
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.util.NMUtil
import timber.log.Timber

class CancelSubscriptionWebActivity : WebViewActivity() {

    /**
     * Tag for the Timber debug line that records the URL of each page that starts.
     */
    val TAG_CSW = "cancel_subs_web"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Analytics.customEvent("Cancel Subscribe Viewed")

        // Uri.Builder encodes the query values. Calling toString() on userEmail means the
        // parameter is always passed as a String.
        val builder: Uri.Builder = Uri.parse("https://cancel.service.example/cancelamento/auth/index")
            .buildUpon()
            .appendQueryParameter("email", AuthPreferences.userEmail.toString())
            .appendQueryParameter("servico", "numee")

        // Assigned before configWebView runs, so the address is already in place when the block
        // calls loadUrl.
        url = builder.build().toString()

        setupToolbar()

        configWebView {

            loadUrl()

            val webView = findViewById<WebView>(R.id.webView)
            setWebViewClient(webView, getWebViewClient())

        }

    }

    private fun setupToolbar() {
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = resources.getString(R.string.cancel_subscription)
        }
    }

    /**
     * The home item is the up arrow enabled in setupToolbar. It is handled as a back press and
     * consumed by returning true; every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Each call builds a new client object that reaches the activity's views through findViewById.
     */
    private fun getWebViewClient() = object : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {

            Timber.tag(TAG_CSW).d(url.toString())

            // Connectivity is checked only when a page starts, not continuously. The offline
            // branch leaves the spinner alone and fills the offline panel's subtext instead.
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

        // Hides the spinner on every finish, online or not. The offline panel is never hidden
        // here.
        override fun onPageFinished(view: WebView?, url: String?) {
            findViewById<View>(R.id.offlineLayoutInclude).findViewById<ProgressBar>(R.id.progressLoading).visibility =
                View.GONE
            super.onPageFinished(view, url)
        }
    }

}
