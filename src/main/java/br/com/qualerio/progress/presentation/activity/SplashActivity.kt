/*
 * Shows the splash layout, then after two seconds on the main thread injects itself, goes full
 * screen and records the app version. It then asks DynamicLinkManager for an incoming link. If the
 * manager handles a link, the splash simply finishes. Otherwise it posts any stored purchase
 * receipt and routes onward: to login when there is no auth token, to a matching deep-link URI
 * when the intent carries one, and to the training plan otherwise.
 */
package br.com.qualerio.progress.presentation.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.requests.ReceiptRequest
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.enterToFullScreenMode
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.helpers.LogoutHelper
import br.com.valsatro.app.util.DynamicLinkManager.DynamicLinkCallback
import br.com.valsatro.app.util.DynamicLinkManager.DynamicLinkManager

import com.onesignal.OneSignal

import javax.inject.Inject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class SplashActivity : BaseActivity() {

    @Inject
    lateinit var dynamicLinkManager: DynamicLinkManager

    /**
     * getInt defaults to 0, so 0 means no version was ever stored (install path); any other value
     * below 105 takes the update path.
     */
    private fun onNewVersion(lastVersion: Int): Boolean {
        if (lastVersion == 0) {
            Timber.tag("TN-Splash").d("onNewVersion database empty...")
            if (!onInstallation()) return false
        } else {
            Timber.tag("TN-Splash").d("onNewVersion database not empty")
            if (!onUpdate()) return false
        }
        return true
    }

    /**
     * On a fresh install the images are removed through LogoutHelper; this always reports success.
     */
    private fun onInstallation(): Boolean {
        LogoutHelper.removeAllImages()
        return true
    }

    /**
     * No update steps yet; returning true lets checkNewVersion record 105.
     */
    private fun onUpdate(): Boolean {
        return true
    }

    // Runs the install/update steps once while the stored version is older than 105
    internal fun checkNewVersion(): Boolean {
        // This reads "appInfo", a different file from the "app" preferences that ApplicationModule
        // provides.
        val preferences = WorkoutApplication.getContext().getSharedPreferences("appInfo", Context.MODE_PRIVATE)
        val lastVersion = preferences.getInt("LastVersion", 0)
        // Example: stored 0 runs onInstallation, writes 105 and returns true; stored 105 skips
        // everything and returns false, so each step runs once per install.
        if (lastVersion < 105) {
            if (onNewVersion(lastVersion)) {
                val editor = preferences.edit()
                editor.putInt("LastVersion", 105)
                editor.apply()
                return true
            }
        }
        return false
    }

    /**
     * onDestroy unregisters whatever receiver is held here and skips the call when it is null.
     */
    internal var receiver: BroadcastReceiver? = null

    companion object {

        internal const val TAG = "Splash-API"

        fun open(activity: AppCompatActivity) {
            val i = Intent(activity, SplashActivity::class.java)
            // CLEAR_TASK with NEW_TASK drops the existing back stack so the splash restarts as the
            // task root; the caller is finished too.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            activity.startActivity(i)
            activity.finish()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Injection happens inside this runnable, so dynamicLinkManager must not be touched before
        // the 2000 ms delay fires.
        val handler = Handler(Looper.getMainLooper())
        val runnable = Runnable {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
            WorkoutApplication.component.inject(this)
            enterToFullScreenMode()
            checkNewVersion()

            dynamicLinkManager.fetchDynamicLink(this, object : DynamicLinkCallback {
                override fun afterLinkHandle() {
                    finish()
                }

                // Receipt posting is asynchronous, so routing does not wait for its result.
                override fun whenThereIsNoLink() {
                    verifyAndSendReceipt()
                    goToMain()
                }
            })
        }
        handler.postDelayed(runnable, 2000)
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Copying the mutable property into a local value allows the smart cast to non-null.
        val receiver = receiver
        if (receiver != null) {
            unregisterReceiver(receiver)
        }

    }

    internal fun goToMain() {
        // Without a token it routes to "login_chat" and returns early, before the OneSignal
        // subscription is turned on.
        if (AuthPreferences.authToken == null) {
            Router.route(this, "login_chat")
            finish()
            return
        }
        OneSignal.setSubscription(true)

        val data = intent.data
        // Only hierarchical URIs whose full string begins with the R.string.scheme value are
        // routed; all others fall through to the plan screen.
        if (data != null && data.isHierarchical) {
            uri = intent.dataString
            uri?.let {
                if (uri!!.startsWith(getString(R.string.scheme))) {
                    // Routes from the activity WorkoutApplication reports when there is one,
                    // otherwise from this splash.
                    if (WorkoutApplication.getActivity() == null) {
                        Router.route(this, uri)
                    } else {
                        Router.route(WorkoutApplication.getActivity(), uri)
                    }
                    finish()
                    return
                }
            }
        }

        openDefaultDrawer()
        finish()
    }

    internal var uri: String? = null

    internal fun verifyAndSendReceipt() {
        val receipt = AuthPreferences.getReceipt()
        val service = APIClient.simpleService

        // Runs only when both the API service and a stored receipt exist; success and failure are
        // only logged, and the receipt is not cleared here.
        if (service != null && receipt != null) {
            Timber.tag(TAG).d("receipt ready")
            service.postInappReceipt(ReceiptRequest("android", receipt)).enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    Timber.tag(TAG).d("receipt posted")
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    Timber.tag(TAG).d("receipt posted failed")
                }
            })
        }
    }

    private fun openDefaultDrawer() {
        // "plan" is the default destination for a logged-in user without a deep link.
        Router.route(this, "plan")
    }
}
