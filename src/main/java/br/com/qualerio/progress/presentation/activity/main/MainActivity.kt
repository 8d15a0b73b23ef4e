/*
 * Hosts the app's bottom-navigation shell: one fragment in main_container is chosen by a string
 * key, and a plan button sits beside the bar and selects the plan item. The key comes from saved
 * state first, then the launch intent, and lives in mFragmentKey so onSaveInstanceState can bring
 * the same tab back; createFragment adds the first fragment and replaceFragment swaps it on each
 * bar selection. A feature flag picks the menu with or without the plan item, both at creation and
 * when a FeatureUpdateEvent arrives over EventBus. Each resume checks for a saved stopwatch
 * session and may reopen or offer to resume it. The companion starter switches tabs in place on a
 * running instance, or else launches a fresh task.
 */
package br.com.qualerio.progress.presentation.activity.main

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.StopwatchContextType
import br.com.qualerio.progress.data.model.events.FeatureUpdateEvent
import br.com.qualerio.progress.data.model.events.ProfileUpdateEvent
import br.com.qualerio.progress.data.model.events.ShowCaseEvent
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.data.preferences.FeaturesPreferences
import br.com.qualerio.progress.data.preferences.FreeUserPreferences
import br.com.qualerio.progress.data.preferences.SettingsPreferences
import br.com.qualerio.progress.data.preferences.StopwatchPreferences
import br.com.qualerio.progress.presentation.base.ScreenFragment
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import br.com.qualerio.progress.util.helpers.IntercomHelper
import br.com.qualerio.progress.util.helpers.LocaleChangeHelper
import br.com.qualerio.progress.util.helpers.OneSignalTagsHelper
import br.com.qualerio.progress.util.helpers.StopwatchContextHelper
import br.com.qualerio.progress.util.service.StopwatchService
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import me.toptas.fancyshowcase.FancyShowCaseQueue
import me.toptas.fancyshowcase.FancyShowCaseView
import me.toptas.fancyshowcase.listener.OnViewInflateListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber
import java.util.Date
import javax.inject.Inject

class MainActivity : AppCompatActivity() {

    /**
     * The fragment shown in main_container; onActivityResult forwards results to it, and
     * restoreFragment refills it after recreation.
     */
    private var mFragment: Fragment? = null
    /**
     * Key of the shown screen. Null means no key was given: createFragment then adds nothing and
     * fragmentKeyToId selects the plan item.
     */
    private var mFragmentKey: String? = null
    /**
     * Built anew each time onShowCaseEvent accepts an event.
     */
    private var showCaseQueue: FancyShowCaseQueue? = null
    @Inject
    lateinit var stopwatchPreferences: StopwatchPreferences
    private var fragmentsKeys: List<String> = emptyList()

    @SuppressLint("BatteryLife")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        fragmentsKeys = resources.getStringArray(R.array.fragments).toList()
        // The menu must be inflated before setBottomBar selects an item, because the selected id
        // has to exist in the inflated menu.
        showPlanFeature(FeaturesPreferences.planFeature)
        EventBus.getDefault().register(this)
        // Fills the lateinit stopwatchPreferences; nothing may read that field before this call.
        WorkoutApplication.component.inject(this)
        // Saved state wins over the intent extra, so after rotation the user keeps the tab they
        // moved to, not the one the activity was launched with.
        if (savedInstanceState != null) {
            mFragmentKey = savedInstanceState.getString(KEY_REFERENCE_MENU)
        } else if (intent.hasExtra(PARAM_FRAGMENT)) {
            mFragmentKey = intent.getStringExtra(PARAM_FRAGMENT)
        }

        // On recreation the fragment manager has already re-added the old fragment, so
        // restoreFragment looks it up instead of adding a second copy.
        if (savedInstanceState == null) {
            createFragment()
        } else {
            restoreFragment()
        }

        // This selection happens before the listener below is set, so it only highlights the item
        // and recolors the plan button without replacing the fragment just created.
        setBottomBar(mFragmentKey)

        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationBar)
        // Every bar selection swaps the fragment and recolors the plan button, which looks active
        // only on the plan screen; returning true lets the bar mark the item selected.
        bottomNavigationView.setOnNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.feed_bn -> {
                    setInactiveColor(findViewById(R.id.fabPlan))
                    replaceFragment("feed")
                }
                R.id.plan_bn -> {
                    // planFeature may be null; only an explicit false sends the plan item to the
                    // trainings screen, so null behaves like true.
                    if (FeaturesPreferences.planFeature == false) {
                        setInactiveColor(findViewById(R.id.fabPlan))
                        replaceFragment("trainings")
                    } else {
                        setActiveColor(findViewById(R.id.fabPlan))
                        replaceFragment("plan")
                    }
                }
                R.id.workout_bn -> {
                    setInactiveColor(findViewById(R.id.fabPlan))
                    replaceFragment("trainings")
                }
                R.id.profile_bn -> {
                    setInactiveColor(findViewById(R.id.fabPlan))
                    replaceFragment("profile")
                }
                R.id.more_bn -> {
                    setInactiveColor(findViewById(R.id.fabPlan))
                    replaceFragment("settings")
                }
            }
            true
        }

        // The plan button doesn't route by itself: setting selectedItemId fires the bar listener
        // above, which does the swap and coloring.
        findViewById<Button>(R.id.fabPlan).setOnClickListener {

            val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationBar)
            bottomNavigationView.selectedItemId = R.id.plan_bn

        }
        // A launch with showSellPoint set to true sends non-premium users to the subscription
        // screen, tagged with where the offer came from; premium users stay here.
        intent?.extras?.let { it ->
            if (it.containsKey(PARAM_SHOW_SELL_POINT) && it.getBoolean(PARAM_SHOW_SELL_POINT, false)) {
                if (!AuthPreferences.getIsPremium()) {
                    Analytics.customEvent("showSellPoint")
                    val bundle = Bundle()
                    bundle.putString(Router.SUBSCRIPTION_EXTRA, "on_free_login")
                    bundle.putString(Router.SUBS_FROM_EVENT, "onboarding")
                    Router.route(this@MainActivity, "subscription", bundle)
                }
            }
        }
    }

    private fun setActiveColor(view: Button) {
        view.background = ContextCompat.getDrawable(this, R.drawable.shape_wkt_plan_button)
    }

    private fun setInactiveColor(view: Button) {
        view.background = ContextCompat.getDrawable(this, R.drawable.shape_wkt_plan_button_pressed)
    }

    override fun attachBaseContext(newBase: Context?) {
        // Wraps the base context with LocaleChangeHelper's locale before resources load, so
        // strings come in the chosen language; a null context is passed on unchanged.
        super.attachBaseContext(if (newBase != null) LocaleChangeHelper.setLocale(newBase) else newBase)
    }

    override fun onResume() {

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // hasShownIntro works as a one-shot flag: when it is true, the update dialog shows, the
        // event and user property are logged, and the flag is removed so later resumes skip this
        // block, while cortesy is set to true.
        if (pref.getBoolean("hasShownIntro", false)) {

            SafeMaterialDialog(this)?.apply {
                title(R.string.progress_update)
                message(R.string.progress_update_message)
                positiveButton {
                    title(R.string.lets_try)
                }
                show()
            }

            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            val bundle = Bundle()
            firebaseAnalytics.logEvent("progress_update", bundle)
            firebaseAnalytics.setUserProperty("progress_subscriber", "true")

            PreferenceManager.getDefaultSharedPreferences(WorkoutApplication.getContext())
                .edit()
                .remove("hasShownIntro")
                .apply()
            PreferenceManager.getDefaultSharedPreferences(WorkoutApplication.getContext())
                .edit()
                .putBoolean("cortesy", true)
                .apply()
        }

        // Runs on every resume, so coming back from any screen rechecks for an interrupted
        // workout.
        verifyStopwatchContext()

        if (!AuthPreferences.getIsPremium()) {
            FreeUserPreferences.setFreeUserInitialDate()
        }

        super.onResume()

    }

    /**
     * An in-progress session reopens the training screen directly, a backup asks whether to
     * resume, other types do nothing, and with no saved context at all StopwatchService is
     * stopped.
     */
    private fun verifyStopwatchContext() {
        val context = StopwatchContextHelper.getSavedContext()
        if (context != null) when (context.type) {
            StopwatchContextType.IN_PROGRESS -> Router.route(this@MainActivity, "audio_training")
            StopwatchContextType.BACKUP -> showResumeTrainingMessage()
            else -> {}
        } else {
            stopService(Intent(this@MainActivity, StopwatchService::class.java))
        }
    }

    /**
     * Offers to open the unsaved workout on the map training screen or to discard it through
     * StopwatchContextHelper.clear.
     */
    private fun showResumeTrainingMessage() {
        SafeMaterialDialog(this)?.apply {
            title(R.string.unsaved_workout)
            message(R.string.unsaved_workout_message)
            positiveButton(R.string.open) {
                Router.route(
                    this@MainActivity,
                    "audio_training_map"
                )
            }
            negativeButton(R.string.discard) {
                StopwatchContextHelper.clear {
                    showResumeTrainingMessage()
                }
            }
            show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // read back in onCreate, so a recreated activity keeps the shown tab
        outState.putString(KEY_REFERENCE_MENU, mFragmentKey)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The last ScreenFragment found among the manager's fragments becomes mFragment; only if none
     * exists is a new one built from mFragmentKey.
     */
    private fun restoreFragment() {
        supportFragmentManager.fragments?.forEach {
            if (it is ScreenFragment) mFragment = it
        }

        if (mFragment == null)
            createFragment()
    }

    private fun createFragment() {
        // No key means an empty container until a bar selection or startBottomNavActivity replaces
        // it.
        if (mFragmentKey == null) return
        // PARAM_INTERNAL switches from the key map to loading a ScreenFragment class whose name is
        // built from the key; the three caught exceptions leave mFragment null, so nothing is
        // added.
        val isScreenFromPackage = intent.getBooleanExtra(PARAM_INTERNAL, false)
        if (isScreenFromPackage) {
            // Internal screens are instantiated by class name
            val className = "app.numee.material.screens." + mFragmentKey
            mFragment = null
            try {
                val clazz = Class.forName(className)
                mFragment = clazz.newInstance() as ScreenFragment
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: InstantiationException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }

        } else {
            // The early return above guarantees the key is not null here.
            mFragment = MainFragmentsMap.instantiateFragment(mFragmentKey!!, this)
        }

        if (mFragment != null) {
            // add rather than replace, since this is the first fragment placed in the container by
            // this activity instance.
            supportFragmentManager.beginTransaction().add(R.id.main_container, mFragment!!).commit()
        }
    }

    private fun replaceFragment(newFragmentKey: String) {
        // Stored first so onSaveInstanceState saves the new tab even if the user leaves right
        // after.
        mFragmentKey = newFragmentKey
        mFragment = MainFragmentsMap.instantiateFragment(mFragmentKey!!, this) as ScreenFragment

        // commit throws IllegalStateException once the activity's state is saved;
        // startBottomNavActivity catches that and relaunches instead.
        supportFragmentManager.beginTransaction().replace(R.id.main_container, mFragment!!).commit()

        // Lets the options menu be rebuilt for the newly shown fragment.
        invalidateOptionsMenu()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The shown fragment sees the result first, then the base class dispatches it as usual.
        if (mFragment != null) mFragment!!.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun setBottomBar(fragmentKey: String?) {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationBar)
        // fragmentKeyToId recolors the plan button as a side effect, so this one call both
        // highlights the item and sets the button's look.
        bottomNavigationView?.selectedItemId = fragmentKeyToId(fragmentKey)

    }

    /**
     * Maps a key to a bar item id and sets the plan button's background to match. For example, the
     * plan key with planFeature false gives workout_bn and an inactive button, while a null or
     * unknown key falls back to plan_bn with an active button.
     */
    private fun fragmentKeyToId(fragmentKey: String?) =
        when (fragmentKey) {
            null -> {
                setActiveColor(findViewById(R.id.fabPlan))
                R.id.plan_bn
            }
            resources.getString(R.string.trainings_key) -> {
                setInactiveColor(findViewById(R.id.fabPlan))
                R.id.workout_bn
            }
            resources.getString(R.string.feed_key) -> {
                setInactiveColor(findViewById(R.id.fabPlan))
                R.id.feed_bn
            }
            resources.getString(R.string.plan_key) -> {
                // As in the bar listener, only false hides plan; null counts as enabled.
                if (FeaturesPreferences.planFeature == false) {
                    setInactiveColor(findViewById(R.id.fabPlan))
                    R.id.workout_bn
                } else {
                    setActiveColor(findViewById(R.id.fabPlan))
                    R.id.plan_bn
                }
            }
            resources.getString(R.string.profile_key) -> {
                setInactiveColor(findViewById(R.id.fabPlan))
                R.id.profile_bn
            }
            resources.getString(R.string.settings_key) -> {
                setInactiveColor(findViewById(R.id.fabPlan))
                R.id.more_bn
            }

            else -> {
                setActiveColor(findViewById(R.id.fabPlan))
                R.id.plan_bn
            }
        }

    /**
     * Runs the tooltip tour once: setShowedCase is called before building, so a later event with
     * show true does nothing. Here the plan tooltip is queued only when planFeature is exactly
     * true, so null skips it, unlike the bar, where null keeps plan; the trainings and more
     * tooltips always follow.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowCaseEvent(showCaseEvent: ShowCaseEvent) {
        if (showCaseEvent.show && !SettingsPreferences.alreadyShowedCase()) {
            SettingsPreferences.setShowedCase()
            val fancyShowCaseView = FancyShowCaseView.Builder(this)
                .closeOnTouch(true)
                .focusOn(findViewById<Button>(R.id.fabPlan))
                .customView(R.layout.layout_show_case_message, object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        view.findViewById<TextView>(R.id.textShowCase).apply {
                            text = this@MainActivity.resources.getString(R.string.show_case_1)
                        }
                    }
                })
                .build()
            val fancyShowCaseView2 = FancyShowCaseView.Builder(this)
                .closeOnTouch(true)
                .focusOn(findViewById<View>(R.id.viewTrainingsCase))
                .customView(R.layout.layout_show_case_message, object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        view.findViewById<TextView>(R.id.textShowCase).apply {
                            text = this@MainActivity.resources.getString(R.string.show_case_2)
                        }
                    }
                })
                .build()
            val fancyShowCaseView3 = FancyShowCaseView.Builder(this)
                .closeOnTouch(true)
                .focusOn(findViewById<View>(R.id.viewMoreCase))
                .customView(R.layout.layout_show_case_message, object : OnViewInflateListener {
                    override fun onViewInflated(view: View) {
                        view.findViewById<TextView>(R.id.textShowCase).apply {
                            text = this@MainActivity.resources.getString(R.string.show_case_3)
                        }
                    }
                })
                .build()

            showCaseQueue = FancyShowCaseQueue()
            if (FeaturesPreferences.planFeature == true) {
                showCaseQueue?.add(fancyShowCaseView)
            }
            showCaseQueue?.add(fancyShowCaseView2)
            showCaseQueue?.add(fancyShowCaseView3)
            showCaseQueue?.show()
        }
    }

    /**
     * Each posted profile update copies profile fields into OneSignal tags, the Intercom login and
     * email, and Firebase user properties.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ProfileUpdateEvent) {
        OneSignalTagsHelper.setTag("subscriber", event.profile.subscriber.toString())
        OneSignalTagsHelper.setTag("imc", event.profile.imc.toString())
        OneSignalTagsHelper.setTag("email", event.profile.email)
        OneSignalTagsHelper.setTag("gender", event.profile.gender.toString())
        OneSignalTagsHelper.setTag("created_at", event.profile.createdAt.toString())
        OneSignalTagsHelper.setTag("completed_count", event.profile.completedCount.toString())
        OneSignalTagsHelper.setTag("quit_count", event.profile.quitCount.toString())
        // These two calls pass only a tag name; whatever value they get is decided inside
        // OneSignalTagsHelper.
        OneSignalTagsHelper.setTag("device_name")
        OneSignalTagsHelper.setTag("app_version")

        IntercomHelper.login(event.profile.id)
        IntercomHelper.setEmail(event.profile.email)

        FirebaseAnalytics.getInstance(this)
            .setUserProperty("supporter", event.profile.supporter.toString())

        FirebaseAnalytics.getInstance(this)
            .setUserProperty("supported", event.profile.supported.toString())

        // firstLogin is read as epoch milliseconds and stored twice: as Date text and as the raw
        // number.
        if (event.profile.firstLogin != null) {
            val date = event.profile.firstLogin!!.toLong()
            FirebaseAnalytics.getInstance(this)
                .setUserProperty("firstOpenDate", Date(date).toString())

            FirebaseAnalytics.getInstance(this)
                .setUserProperty("firstOpenDateMillis", date.toString())
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FeatureUpdateEvent) {
        showPlanFeature(event.showPlan)
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationBar)
        bottomNavigationView.selectedItemId = R.id.workout_bn
    }

    /**
     * Clears and reinflates the bar menu for the flag, hiding or showing the plan button and its
     * showcase anchor; null gives the full menu, just like true.
     */
    private fun showPlanFeature(showPlan: Boolean?) {
        Timber.d("SHOWPLAN = $showPlan")
        if (showPlan == false) {
            findViewById<BottomNavigationView>(R.id.bottomNavigationBar).menu.clear()
            findViewById<BottomNavigationView>(R.id.bottomNavigationBar)
                .inflateMenu(R.menu.wkt_bottom_nav_without_plan)
            findViewById<View>(R.id.viewPlanCase).visibility = View.GONE

            findViewById<Button>(R.id.fabPlan).visibility = View.GONE

        } else {
            findViewById<BottomNavigationView>(R.id.bottomNavigationBar).menu.clear()
            findViewById<BottomNavigationView>(R.id.bottomNavigationBar)
                .inflateMenu(R.menu.wkt_bottom_nav)
            findViewById<View>(R.id.viewPlanCase).visibility = View.VISIBLE
            findViewById<Button>(R.id.fabPlan).visibility = View.VISIBLE
        }
    }

    companion object {

        const val PARAM_SHOW_SELL_POINT = "showSellPoint"
        const val PARAM_INTERNAL = "internal_key"
        const val PARAM_FRAGMENT = "fragment_key"
        /**
         * Bundle key that carries mFragmentKey across recreation.
         */
        private const val KEY_REFERENCE_MENU = "FRAG"

        /**
         * Switches the main screen to key, defaulting to plan. If called from a MainActivity not
         * opened for an internal screen, it clears that activity's extras, so a later onCreate
         * won't rerun the sell-point or fragment extras, and swaps the fragment in place;
         * otherwise it starts a new MainActivity in a cleared task with the extra bundle merged
         * in.
         */
        fun startBottomNavActivity(context: Context, key: String?, bundle: Bundle? = null) {

            val mKey = key ?: "plan"

            if (context is MainActivity) {
                if (!context.intent.getBooleanExtra(PARAM_INTERNAL, false)) {

                    context.intent?.extras?.clear()
                    context.intent?.replaceExtras(Bundle())

                    try {
                        context.replaceFragment(mKey)
                        // checking the item updates the bar without running its listener again
                        context.findViewById<BottomNavigationView>(R.id.bottomNavigationBar).menu
                            .findItem(context.fragmentKeyToId(mKey))?.isChecked = true
                    } catch (e: java.lang.IllegalStateException) {
                        // The in-place swap failed with the state already saved, so the activity
                        // restarts in a cleared task with the key as an extra and no transition
                        // animation.
                        val restartIntent = Intent(context, MainActivity::class.java)
                        restartIntent.putExtra(PARAM_FRAGMENT, mKey)

                        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

                        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

                        context.startActivity(restartIntent)
                        context.overridePendingTransition(0, 0)
                        return
                    }
                    context.invalidateOptionsMenu()
                    return
                }
            }

            // NEW_TASK with CLEAR_TASK leaves the new MainActivity alone in its task, and
            // overridePendingTransition(0, 0) removes the switch animation.
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra(PARAM_FRAGMENT, mKey)
            if (bundle != null) {
                intent.putExtras(bundle)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            context.startActivity(intent)
            (context as Activity).overridePendingTransition(0, 0)
        }
    }
}
