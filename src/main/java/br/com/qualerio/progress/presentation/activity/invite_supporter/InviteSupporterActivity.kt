/*
 * Asks the user to invite supporters by sharing a link that carries their email. The screen works
 * in one of two modes, chosen by extras. When opened from the menu it shows a toolbar and hides
 * the next button. Otherwise it is an onboarding step: it may open the subscription screen on top,
 * depending on a remote config flag and premium status, and its next button goes to trainings or
 * to the plan. The share button and analytics events work the same in both modes.
 */
package br.com.qualerio.progress.presentation.activity.invite_supporter

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.core.app.ShareCompat

import br.com.qualerio.progress.R
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.ChatMessage
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.setupToolbar
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.presentation.view.adapter.LoginChatAdapter

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import kotlinx.android.synthetic.main.activity_invite_supporters.*

class InviteSupporterActivity : BaseActivity() {

    lateinit var adapter: LoginChatAdapter
    // Both flags stay false unless the launching intent carries the matching key from the
    // companion object.
    var isForMenu = false
    var isForTrainings = false
    var supporterLink = "https://app.example/supporters/"
    private val chatMessages = mutableListOf<ChatMessage>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_supporters)

        FirebaseRemoteConfig.getInstance().fetch()
        Analytics.customEvent("invite_supporter_activity")

        adapter = LoginChatAdapter(chatMessages, this@InviteSupporterActivity)

        intent.extras?.let {
            if (it.containsKey(IS_FROM_MENU)) {
                isForMenu = it.getBoolean(IS_FROM_MENU)
            }
            if (it.containsKey(IS_FOR_TRAININGS)) {
                isForTrainings = it.getBoolean(IS_FOR_TRAININGS)
            }
        }

        // This runs once per onCreate on a fresh instance, so the query is added a single time,
        // giving the base link followed by ?email= and the stored email.
        supporterLink += "?email=${AuthPreferences.userEmail}"

        buttonInviteSupporter.setOnClickListener {
            Analytics.customEvent("invite")
            FirebaseAnalytics.getInstance(this).setUserProperty("invited", "true")
            // The link is passed as the format argument of the share text, and the system chooser
            // lets the user pick the app that sends it.
            ShareCompat.IntentBuilder.from(this)
                .setText(resources.getString(R.string.invite_supporters_text, supporterLink))
                .setSubject(resources.getString(R.string.invite_supporters_subject))
                .setType("text/plain")
                .setChooserTitle(R.string.invite_supporters)
                .startChooser()
        }

        if (isForMenu) {
            setupToolbar(R.string.invite_supporters)
            buttonNextInviteSupporter.visibility = View.GONE
        } else {
            supportActionBar?.title = resources.getString(R.string.invite_supporters)
            buttonNextInviteSupporter.visibility = View.VISIBLE

            // Premium users never see this. Free users get the subscription screen only when the
            // remote flag is true.
            if (!AuthPreferences.isPremium && FirebaseRemoteConfig.getInstance().getBoolean("show_sell_point_on_create")) {
                Analytics.customEvent("showSellPoint")

                val bundle = Bundle()
                bundle.putString(Router.SUBSCRIPTION_EXTRA, "on_free_login")
                bundle.putString(Router.SUBS_FROM_EVENT, "onboarding")
                // This activity is not finished, so closing the subscription screen returns the
                // user here to invite supporters.
                Router.route(this, "subscription", bundle)
            }

            buttonNextInviteSupporter.setOnClickListener {
                // For example, launching with isForTrainings true sends Next to trainings. A
                // missing or false extra sends it to the plan.
                val route = if (isForTrainings) "trainings" else "plan"

                Router.route(this@InviteSupporterActivity, route)
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like the system Back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val IS_FROM_MENU = "isFromMenu"
        const val IS_FOR_TRAININGS = "isForTrainings"
    }
}
