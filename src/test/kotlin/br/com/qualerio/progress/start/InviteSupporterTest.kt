/*
 * Checks the invite-supporters screen in its two routed forms. The general form shares a link and
 * moves on to the plan, while the trainings form moves on to the trainings tab. Whether the screen
 * starts the paywall on creation depends on the "show_sell_point_on_create" Remote Config value
 * and on the user being premium. The test therefore sets that value and clears it in finally, so
 * other tests keep the default. Intents are read from the screen's start queue; peek checks the
 * queue without removing an entry.
 */
package br.com.qualerio.progress.start

import android.app.Activity
import android.content.Intent
import android.view.View
import android.preference.PreferenceManager
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.activity.invite_supporter.InviteSupporterActivity
import br.com.qualerio.progress.presentation.activity.main.MainActivity
import br.com.qualerio.progress.presentation.activity.subscription.SubscriptionActivity
import br.com.qualerio.progress.presentation.router.Router
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class InviteSupporterTest : AppTest() {

    /**
     * Routes from a bare activity and casts the started screen, which throws ClassCastException if
     * the route opens anything else.
     */
    private fun invite(route: String): InviteSupporterActivity {
        val home = Robolectric.buildActivity(Activity::class.java).setup().get()
        Router.route(home, route)
        return next(home) as InviteSupporterActivity
    }

    @Test
    fun inviteSharesTheSupporterLinkThenNextOpensThePlan() {
        login(email = "dora@example.com")
        // The share text builds its link from the stored user e-mail, so the e-mail is written to
        // the preferences as well as used for the login.
        AuthPreferences.updateUserEmail("dora@example.com")
        val screen = invite("invite_supporters")
        screen.findViewById<View>(R.id.buttonInviteSupporter).performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share intent travels inside the chooser as EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Support my training on Progress: https://app.example/supporters/?email=dora@example.com", share.getStringExtra(Intent.EXTRA_TEXT))

        screen.findViewById<View>(R.id.buttonNextInviteSupporter).performClick()
        val plan = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name to "plan", plan.component!!.className to plan.getStringExtra(MainActivity.PARAM_FRAGMENT))
    }

    @Test
    fun afterTrainingsOnboardingNextOpensTheTrainingsAndTheSellPointFollowsRemoteConfig() {
        login()
        val trainings = invite("invite_supporters_training")
        // Remote Config's default leaves the sell point off
        assertNull(shadowOf(trainings).peekNextStartedActivity())
        trainings.findViewById<View>(R.id.buttonNextInviteSupporter).performClick()
        assertEquals("trainings", shadowOf(trainings).nextStartedActivity.getStringExtra(MainActivity.PARAM_FRAGMENT))

        FirebaseRemoteConfig.values["show_sell_point_on_create"] = true
        try {
            // With the flag on, creating the screen itself starts the subscription screen, tagged
            // with the onboarding origin and the free-login extra.
            val paywall = shadowOf(invite("invite_supporters")).nextStartedActivity
            assertEquals(listOf(SubscriptionActivity::class.java.name, "onboarding", "on_free_login"), listOf(paywall.component!!.className,
                paywall.getStringExtra(Router.SUBS_FROM_EVENT), paywall.getStringExtra(Router.SUBSCRIPTION_EXTRA)))
            // a premium user is not sold to
            PreferenceManager.getDefaultSharedPreferences(trainings).edit().putBoolean("cortesy", true).commit()
            assertNull(shadowOf(invite("invite_supporters")).peekNextStartedActivity())
        } finally {
            FirebaseRemoteConfig.values.clear()
        }
    }
}
