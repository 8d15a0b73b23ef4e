package br.com.qualerio.progress

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonParser
import br.com.qualerio.progress.presentation.activity.SplashActivity
import br.com.qualerio.progress.presentation.activity.login.LoginChatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a phone would, in its host: WorkoutApplication, then SplashActivity from the
 * launcher intent (or from a deep link given as -Dlink=<scheme>://<route>, for a user logged in
 * with -Dlogin=true), with the backend stand-in running. It follows the screens that open and, for
 * each, prints the activity and fragments shown and the texts on screen, and saves a screenshot under
 * target/screens/. Run alone, it is the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        val link = System.getProperty("link")
        if (System.getProperty("login") == "true") login()
        val intent = if (link == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, SplashActivity::class.java)

        var screen: Activity = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        val shown = mutableListOf(show(screen, 1))
        while (shown.size < 5) {
            val started = startedWithin(seconds = 12) ?: break
            @Suppress("UNCHECKED_CAST")
            screen = Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).setup().get()
            shown += show(screen, shown.size + 1)
        }

        if (link == null) {
            // with no token, the splash opens the login chat, which shows the backend's first message
            assertEquals(LoginChatActivity::class.java, screen.javaClass)
            val seed = JsonParser.parseReader(javaClass.getResourceAsStream("/seed.json")!!.reader()).asJsonObject
            val first = seed.getAsJsonObject("onboarding").getAsJsonObject("state_start").getAsJsonArray("messages")[0].asString
            assertTrue(shown.last().contains(first))
            assertEquals("POST /onboarding", backend.requests.first().let { "${it.method} ${it.path}" })
        }
    }

    private fun startedWithin(seconds: Int): Intent? {
        repeat(seconds * 10) {
            shadowOf(app).nextStartedActivity?.let { return it }
            settle(millis = 100)
        }
        return null
    }

    private fun show(activity: Activity, n: Int): List<String> {
        settle(seconds = 4)
        val fragments = (activity as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()
            .filter { it.isVisible }.joinToString { it.javaClass.simpleName }
        val texts = texts(activity)
        println("== $n. ${activity.javaClass.simpleName}" + if (fragments.isEmpty()) "" else " [$fragments]")
        texts.forEach { println("   $it") }
        val root = activity.window.decorView
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screens/$n-${activity.javaClass.simpleName}.png").apply { parentFile!!.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   (screenshot: $file)")
        }
        return texts
    }
}
