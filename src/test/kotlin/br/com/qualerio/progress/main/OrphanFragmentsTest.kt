/*
 * Checks fragments that the tests place into MainActivity's main container by hand. Each test logs
 * in, usually seeds two backend logs for that user, and opens the feed tab only to get a running
 * MainActivity. It then swaps the fragment in with a synchronous commit. Finally it waits for the
 * fragment's texts and checks which backend path was requested. login must run before the seeding,
 * because each log takes the user it returns.
 */
package br.com.qualerio.progress.main

import android.widget.Button
import androidx.fragment.app.Fragment
import backend.Log
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.HomeOption
import br.com.qualerio.progress.presentation.activity.main.MainActivity
import br.com.qualerio.progress.presentation.fragments.BadgesFragment
import br.com.qualerio.progress.presentation.fragments.HistoryFragment
import br.com.qualerio.progress.presentation.fragments.HomeCardFragment
import br.com.qualerio.progress.presentation.fragments.WeeksFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDateTime

/** The fragments that nothing routes to, each shown in the main container: HistoryFragment, WeeksFragment, BadgesFragment, HomeCardFragment. */
class OrphanFragmentsTest : AppTest() {

    /**
     * commitNow replaces whatever the feed tab put in main_container and runs synchronously, so
     * the fragment's view exists when this returns.
     */
    private fun show(fragment: Fragment): MainActivity = openTab("feed").also {
        it.supportFragmentManager.beginTransaction().replace(R.id.main_container, fragment).commitNow()
    }

    /**
     * One log has no explicit date and the other is eight days old. Eight days is more than a
     * week, so the two logs fall in different weeks, which the weeks test needs for both Week 1
     * and Week 2.
     */
    private fun loggedWithLogs() = login(name = "Carla").also {
        backend.logs += Log("log1", it, "ex-run", "Running", 20, 160, "app")
        backend.logs += Log("log2", it, "ex-yoga", "Yoga", 30, 90, "app", LocalDateTime.now().minusDays(8))
    }

    @Test
    fun historyListsTheLogs() {
        loggedWithLogs()
        val main = show(HistoryFragment())
        waitFor("the history") { texts(main).containsAll(listOf("Running", "Yoga")) }
        assertTrue(backend.requests.any { it.path == "/history" })
    }

    @Test
    fun weeksListTheirPoints() {
        loggedWithLogs()
        val main = show(WeeksFragment())
        // startsWith allows any text after the week label, such as its points.
        waitFor("the weeks") { texts(main).any { it.startsWith("Week 2") } && texts(main).any { it.startsWith("Week 1") } }
        assertTrue(backend.requests.any { it.path == "/weeks" })
    }

    @Test
    fun historyAndWeeksWorkAgainWhenTheirViewIsRebuilt() {
        loggedWithLogs()
        for ((fragment, text) in listOf(HistoryFragment() to "Running", WeeksFragment() to "Week 1")) {
            val main = show(fragment)
            waitFor("the list") { texts(main).any { it.startsWith(text) } }
            // Detach then attach keeps the same fragment instance but destroys and rebuilds its
            // view, so the second wait passes only if the new view fills its list again.
            main.rebuildTabView()
            waitFor("the list again") { texts(main).any { it.startsWith(text) } }
        }
    }

    @Test
    fun badgesShowTheEarnedOnes() {
        loggedWithLogs()
        val main = show(BadgesFragment())
        // the header shows the profile's rank and xp above them
        waitFor("the badges") { texts(main).containsAll(listOf("First step", "Beginner", "250")) }
    }

    @Test
    fun homeCardShowsItsOptionAndGoesWhereItsTypeSays() {
        login()
        // No wait is needed before the text check because commitNow has already built the view.
        // The stopwatch type is what the test expects to send the button to AudioTrainingActivity.
        val main = show(HomeCardFragment.newInstance(HomeOption("ex-run", "Time your run", "stopwatch", "Start", null), RuntimeEnvironment()))
        assertTrue(texts(main).contains("Time your run"))
        main.findViewById<Button>(R.id.button).performClick()
        assertEquals("AudioTrainingActivity", started(main).target())
    }

    private fun RuntimeEnvironment() = org.robolectric.RuntimeEnvironment.getApplication()
}
