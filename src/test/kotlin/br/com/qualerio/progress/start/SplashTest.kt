/*
 * Drives the splash screen under Robolectric with three start intents: the launcher intent, a view
 * intent carrying an app-scheme link, and a launcher intent carrying serialized dynamic link data.
 * Each test checks where the splash routes and which backend calls it makes on the way. The splash
 * helper builds and sets up the activity, then waits until it is finishing, so the next activity
 * is read only after routing is done. Login is set before the splash is built, because the route
 * chosen depends on it.
 */
package br.com.qualerio.progress.start

import android.content.Context
import android.content.Intent
import android.net.Uri
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.activity.SplashActivity
import br.com.qualerio.progress.presentation.activity.login.LoginChatActivity
import br.com.qualerio.progress.presentation.activity.main.MainActivity
import br.com.qualerio.progress.presentation.activity.social.LikesActivity
import br.com.qualerio.progress.presentation.activity.trainingPlan.TrainingPlanFragment
import br.com.qualerio.progress.presentation.router.Router
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.firebase.dynamiclinks.internal.DynamicLinkData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.net.URLEncoder

class SplashTest : AppTest() {

    /**
     * A getter, so each use reads the application from the current Robolectric environment.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun splash(intent: Intent): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // Routing ends with the splash finishing, so reading the next activity before this point
        // could find nothing started.
        waitFor("the splash to route on") { splash.isFinishing }
        return splash
    }

    /**
     * The `!!` fails the test at once if the package declares no launcher activity.
     */
    private fun launcher() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    @Test
    fun launcherChecksTheVersionResendsTheReceiptAndOpensThePlan() {
        login()
        val appInfo = app.getSharedPreferences("appInfo", Context.MODE_PRIVATE)
        // With the stored version removed, the splash treats the run as a new version, and it must
        // then have written 105.
        appInfo.edit().remove("LastVersion").commit()
        // The receipt is stored before the splash starts so that it gets resent; the finally block
        // clears it so later tests start without one.
        AuthPreferences.setReceipt("receipt-42")
        try {
            val splash = splash(launcher())
            assertEquals(105, appInfo.getInt("LastVersion", 0))
            waitFor("the receipt") { backend.requests.any { it.method == "POST" && it.path == "/subscription" } }
            assertTrue(backend.requests.first { it.path == "/subscription" }.body.contains("receipt-42"))

            val main = next(splash) as MainActivity
            waitFor("the plan tab") { main.supportFragmentManager.fragments.any { it is TrainingPlanFragment && it.isVisible } }
        } finally {
            AuthPreferences.setReceipt(null)
        }
    }

    @Test
    fun deepLinkOpensItsScreenOnlyForALoggedInUser() {
        // The same intent is used for both runs. setClass aims it at the splash directly, so the
        // view action needs no resolving.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("${Router.getScheme()}://feed/p7/likes")).setClass(app, SplashActivity::class.java)
        // no token: the login chat, whatever the link
        assertEquals(LoginChatActivity::class.java, next(splash(link)).javaClass)

        login()
        // After login the same link reaches the likes screen, and the post id is the p7 segment
        // taken from feed/p7/likes.
        val likes = next(splash(link))
        assertEquals(LikesActivity::class.java, likes.javaClass)
        assertEquals("p7", likes.intent.getStringExtra("postId"))
    }

    @Test
    fun partnerDynamicLinkStartsTheLoginChatWithThePartnersData() {
        // The callback URL is encoded so that it survives as a single query parameter value inside
        // the link.
        val callback = URLEncoder.encode("${backend.url}/partners/acme", "UTF-8")
        val intent = launcher()
        // The link data is written into the intent under the extra key that the dynamic links
        // library reads.
        SafeParcelableSerializer.serializeToIntentExtra(
            DynamicLinkData(null, "https://fitapp.page.link/dynamic_link?callback=$callback", 0, 0L, null, null),
            intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA")

        val chat = next(splash(intent)) as LoginChatActivity
        // The splash fetches the callback path from the backend before the login chat shows its
        // first message.
        assertTrue(backend.requests.any { it.method == "GET" && it.path == "/partners/acme" })
        waitFor("the first message") { texts(chat).contains("Hi! I'm your coach.") }
        // the partner's data travels with the onboarding call
        assertTrue(backend.requests.first { it.path == "/onboarding" }.body.contains("staff@acme.example"))
    }
}
