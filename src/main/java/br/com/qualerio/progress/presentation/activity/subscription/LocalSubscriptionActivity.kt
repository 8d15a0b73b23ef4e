/*
 * Hosts one locally described subscription screen inside a fragment. On create it registers with
 * EventBus and starts a Remote Config fetch. It reads optional screen, remote and push ids from
 * the intent extras and, only when online, builds the screen list. The list comes from a
 * serialized response in the extras, or else from Remote Config JSON parsed with Gson; on an empty
 * value or a parse failure it falls back to a single default screen. The chosen screen is shown by
 * LocalSubscriptionFragment, which receives back presses through SubscriptionInapp.Fragment and
 * may restyle the toolbar through SubscriptionInapp.Activity. Access-level or close events finish
 * the activity.
 */
package br.com.qualerio.progress.presentation.activity.subscription

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import br.com.qualerio.progress.R
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.LocalInappScreen
import br.com.qualerio.progress.data.model.events.AccessLevelUpdateEvent
import br.com.qualerio.progress.data.model.events.CloseInappScreensEvent
import br.com.qualerio.progress.data.model.responses.LocalInappScreenResponse
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.NMUtil

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

class LocalSubscriptionActivity : BaseActivity(), SubscriptionInapp.Activity {

    /**
     * Assigned only in getScreens, so it stays uninitialized when the device is offline.
     */
    private lateinit var inappScreenResponse: LocalInappScreenResponse

    private var screenId: String? = null
    private var remoteId: String? = null
    private var pushId: String? = null

    private var fragment: Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_inapp_subscription)
        EventBus.getDefault().register(this)
        // A cache expiration of zero asks for fresh values, but getScreens runs right away without
        // waiting for this fetch, so it reads the config that is already active.
        FirebaseRemoteConfig.getInstance().fetch(0)

        if (intent.extras != null) {
            if (intent.extras!!.containsKey(Router.SUBS_SCREEN_ID)) {
                screenId = intent.extras!!.getString(Router.SUBS_SCREEN_ID)
            }
            if (intent.extras!!.containsKey(Router.SUBS_REMOTE_ID)) {
                remoteId = intent.extras!!.getString(Router.SUBS_REMOTE_ID)
            }
            if (intent.extras!!.containsKey(Router.SUBS_PUSH_ID)) {
                pushId = intent.extras!!.getString(Router.SUBS_PUSH_ID)
            }
        }

        setupToolbar()

        // Offline, the activity logs an event and leaves through super.onBackPressed, which skips
        // the fragment delegation in the override.
        if (NMUtil.isOnline()) getScreens() else {
            Analytics.customEvent("inapp_no_connection")
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_inapp, menu)
        return true
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbarSubs))
        supportActionBar?.let {
            val icClose = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
            it.title = ""
            it.setHomeAsUpIndicator(icClose)
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
    }

    /**
     * When true, the background is cleared so content shows through; when false, a solid dark
     * color is applied.
     */
    override fun showToolbar(show: Boolean) {
        if (show) {
            supportActionBar?.setBackgroundDrawable(null)
        } else {
            supportActionBar?.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.almost_black_darker))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.itemCloseInapp -> {
                // Other in-app screens registered for this event close too; this activity then
                // finishes itself.
                EventBus.getDefault().post(CloseInappScreensEvent())
                finish()
                true
            }
            else -> false
        }
    }

    override fun onBackPressed() {
        // While a fragment implementing SubscriptionInapp.Fragment is mounted, it alone handles
        // back, and the activity does not finish on its own.
        val currentFragment: SubscriptionInapp.Fragment? = fragment as? SubscriptionInapp.Fragment
        if (currentFragment != null) currentFragment.onBackPress()
        else super.onBackPressed()
    }

    private fun getScreens() {
        // A response passed in the extras takes precedence over Remote Config, and the cast
        // expects exactly that type.
        inappScreenResponse = if (intent.extras != null && intent.extras!!.containsKey(Router.SUBS_SCREENS)) {
            intent.extras?.getSerializable(Router.SUBS_SCREENS) as LocalInappScreenResponse
        } else {
            val remote = remoteId ?: "local_inapp_multiscreens"
            val string = FirebaseRemoteConfig.getInstance().getString(remote)
            Timber.d(remote)
            Timber.d(string)
            // A missing Remote Config key also yields an empty string here, so both cases end with
            // one default LocalInappScreen.
            if (string.isEmpty()) {
                Analytics.customEvent("remoteconfig_inapp_error")
                LocalInappScreenResponse(mutableListOf(LocalInappScreen()))
            } else {
                try {
                    Timber.d("json parse...")
                    Gson().fromJson(string, LocalInappScreenResponse::class.java)
                } catch (e: Exception) {
                    Timber.d("json parse failed")
                    Analytics.customEvent("local_inapp_json_error")
                    LocalInappScreenResponse(mutableListOf(LocalInappScreen()))
                }
            }
        }
        mountScreen(inappScreenResponse.screens)
    }

    private fun mountScreen(screens: List<LocalInappScreen>) {
        // Selection order: the screen whose id matches screenId, else the first screen, else a new
        // default. For example, with screens a and b, screenId "b" gives b, "x" gives a, and an
        // empty list gives a default screen.
        val screen = getScreenById(screens, screenId)
        if (screen == null) {
            if (screens.isNotEmpty()) {
                mountFragment(screens.first())
                return
            }
        }
        mountFragment(screen ?: LocalInappScreen())
    }

    private fun mountFragment(screen: LocalInappScreen) {
        // The extras go along (the screen needs a bundle to ride in), as Router's data does.
        fragment = LocalSubscriptionFragment.newInstance(screen, intent.extras ?: Bundle(), pushId)
        createFragment(fragment!!)
    }

    private fun getScreenById(screens: List<LocalInappScreen>, screenId: String?): LocalInappScreen? {
        // With duplicate ids, the last match wins; a null screenId returns null without searching.
        return screenId?.let { id -> screens.lastOrNull { id == it.id } }
    }

    private fun createFragment(fragment: Fragment) {
        // No transaction is started once the activity is finishing, for example after an
        // access-level event.
        if (!isFinishing) supportFragmentManager
            .beginTransaction()
            .add(R.id.fragmentSubsContainer, fragment)
            .commit()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AccessLevelUpdateEvent) {
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CloseInappScreensEvent) {
        finish()
    }

    override fun onDestroy() {
        // When this is the only activity in its task and an auth token is stored, it routes to
        // "plan" before unregistering from EventBus.
        if (isTaskRoot && AuthPreferences.authToken != null) Router.route(this, "plan")
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

}
