package br.com.qualerio.progress

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import androidx.core.content.FileProvider
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.data.preferences.SettingsPreferences
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.osmdroid.config.Configuration
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import javax.net.ssl.HttpsURLConnection

/**
 * The app under Robolectric against the backend stand-in (stubs/backend), reached through the app's
 * own alternate server address setting.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var backend: Backend

    @Before
    fun startBackend() {
        backend = Backend.start()
        // the screens of earlier tests stay registered on the default bus, and its main-thread poster
        // may still wait on a looper message that ended with its test: each test gets a new bus
        EventBus::class.java.getDeclaredField("defaultInstance").run { isAccessible = true; set(null, null) }
        // FileProvider keeps the first test's cache directory for its authority; each test has a new one
        (FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; get(null) } as HashMap<*, *>).clear()
        // the preferences keep memory copies across tests: start each one logged out
        AuthPreferences.clear()
        SettingsPreferences.setServerAddress(backend.url)
        // osmdroid's map tiles come from the stand-in's tile server, through osmdroid's proxy setting
        Configuration.getInstance().httpProxy = backend.tileProxy
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.tileTrust)
    }

    @After
    fun stopBackend() = backend.shutdown()

    /** Logs a new backend user in, as the end of the login chat does. */
    fun login(name: String = "Carla", email: String = "carla@example.com", plan: Boolean = true) =
        backend.addUser(name, email, plan = plan).also {
            AuthPreferences.setAuthToken(it.token)
            AuthPreferences.setUserId(it.id)
        }

    /** Makes this phone one with Google Play services and the Google Fit app installed. */
    fun installGoogleFit() = listOf("com.google.android.gms", "com.google.android.apps.fitness").forEach { name ->
        @Suppress("DEPRECATION")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = name; versionCode = 19_000_000; applicationInfo = ApplicationInfo().apply { packageName = name }
        })
    }

    /**
     * Runs the main looper (and its clock) until [done] holds; the app's calls answer on other threads.
     * It gives up once both the app's clock and real time have run [seconds] on.
     */
    fun waitFor(what: String = "the screen", seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        var ticks = 0
        while (ticks++ < seconds * 20 || System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Lets the app run for a while: its clock moves on and its calls to the backend answer. */
    fun settle(seconds: Int = 0, millis: Long = seconds * 1000L) {
        repeat((millis / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    inline fun <reified A : Activity> open(intent: Intent = Intent(RuntimeEnvironment.getApplication(), A::class.java)): A =
        Robolectric.buildActivity(A::class.java, intent).setup().get()

    /** The activity that [from] started last, created and shown. */
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity ?: shadowOf(from.application).nextStartedActivity
            ?: throw AssertionError("${from.javaClass.simpleName} started nothing")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    companion object {
        /** The texts shown on screen, in layout order. */
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        fun texts(activity: Activity) = texts(activity.window.decorView)
    }
}
