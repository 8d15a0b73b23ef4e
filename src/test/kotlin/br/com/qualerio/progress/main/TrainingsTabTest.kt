/*
 * Checks the trainings tab of MainActivity against the library the backend serves. It covers which
 * collections show, where each card leads by its type, the paywall for locked cards, the search,
 * chat and log buttons, and a retry after a failed load. Cards are tapped only after openTrainings
 * has seen the loading layout go away. tapCard then looks through every carousel for the title.
 * started() throws when nothing has started, so checks whose start may come later are wrapped in
 * runCatching inside waitFor.
 */
package br.com.qualerio.progress.main

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.LibraryItem
import br.com.qualerio.progress.presentation.activity.main.MainActivity
import com.afollestad.materialdialogs.WhichButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The trainings tab (HomeFragment): GET /library carousels and where each card, button and icon goes. */
class TrainingsTabTest : AppTest() {

    /**
     * Loading is over when loadingLayout is GONE; only then are cards and buttons used.
     */
    private fun openTrainings() = openTab("trainings").also { main ->
        waitFor("the library") { main.findViewById<View>(R.id.loadingLayout).visibility == View.GONE }
    }

    /** Taps the card titled [name], scrolling its carousel to it. */
    private fun MainActivity.tapCard(name: String) {
        // Each child of containerHome is one collection holding a RecyclerView carousel.
        val home = findViewById<ViewGroup>(R.id.containerHome)
        for (c in 0 until home.childCount) {
            val recycler = home.getChildAt(c).findViewById<RecyclerView>(R.id.recyclerCollection)
            for (i in 0 until recycler.adapter!!.itemCount) {
                // A RecyclerView binds holders only near visible positions, so each position is
                // scrolled to and the looper idled before its holder is looked up. A position that
                // is still unbound is skipped.
                recycler.scrollToPosition(i)
                shadowOf(Looper.getMainLooper()).idle()
                val card = recycler.findViewHolderForAdapterPosition(i)?.itemView ?: continue
                // Titles are compared exactly, and the first match over collections and positions
                // in order is tapped through its image.
                if (card.findViewById<TextView>(R.id.textViewTitleCollectionCard).text == name) {
                    card.findViewById<View>(R.id.imageViewCollectionCard).performClick()
                    shadowOf(Looper.getMainLooper()).idle()
                    return
                }
            }
        }
        // Reached only when no carousel holds a card with this title.
        throw AssertionError("no card $name")
    }

    @Test
    fun showsCollectionsAndEachCardGoesWhereItsTypeSays() {
        login()
        val main = openTrainings()
        assertTrue(texts(main).containsAll(listOf("Start here", "Go further", "Two short full-body workouts to begin.")))
        assertTrue(backend.requests.any { it.method == "GET" && it.path == "/library" })

        main.tapCard("Starter")
        // Training cards pass their id in trainingIdExtras to WorkoutsActivity.
        started(main).let { assertEquals("WorkoutsActivity", it.target()); assertEquals("t-start", it.getStringExtra("trainingIdExtras")) }
        main.tapCard("Run coach")
        assertEquals("t-run", started(main).getStringExtra("trainingIdExtras"))
        main.tapCard("Random workout")
        // The default of 0 in getIntExtra means a missing duration extra fails the check against
        // 20.
        started(main).let { assertEquals("LoadingActivity", it.target()); assertEquals(20, it.getIntExtra("duration", 0)) }
        main.tapCard("Free run")
        assertEquals("AudioTrainingActivity", started(main).target())
        main.tapCard("Dance")
        assertEquals("ComingSoonActivity", started(main).target())
        main.tapCard("Log an exercise")
        assertEquals("SearchExercisesActivity", started(main).target())

        main.tapCard("Podcast")
        assertTrue(dialogTexts().contains(main.getString(R.string.type_unsupported)))
        dialog().press(WhichButton.POSITIVE)
        started(main).let { assertEquals(Intent.ACTION_VIEW, it.action); assertTrue(it.dataString!!.startsWith("market://")) }
    }

    @Test
    fun lockedCardsAndTheUnlockButtonSendAFreeUserToThePaywall() {
        login()
        val main = openTrainings()
        main.tapCard("Pro program")
        // The paywall start can come after the tap returns, so failures of started() are polled
        // until SubscriptionActivity is seen.
        waitFor("the paywall") { runCatching { started(main).target() == "SubscriptionActivity" }.getOrDefault(false) }

        main.findViewById<View>(R.id.buttonToUnlockPremiumTrainings).performClick()
        waitFor("the paywall") { runCatching { started(main).target() == "SubscriptionActivity" }.getOrDefault(false) }
    }

    @Test
    fun searchHistoryAndLogButtons() {
        login()
        val main = openTrainings()
        main.findViewById<View>(R.id.fabHomeSearch).performClick()
        started(main).let { search ->
            assertEquals("SearchTrainingsActivity", search.target())
            // The search screen receives the whole library as a serializable list of LibraryItem,
            // and Starter must be among them.
            assertTrue((search.getSerializableExtra("allTrainingsExtras") as List<*>).any { (it as LibraryItem).name == "Starter" })
        }
        main.findViewById<View>(R.id.wktToolbarOptionImage).performClick()
        assertEquals("WktChatActivity", started(main).target())
        main.findViewById<View>(R.id.logExerciseButton).performClick()
        assertEquals("SearchExercisesActivity", started(main).target())
    }

    @Test
    fun aFailedLoadOffersARetry() {
        login()
        // Every GET /library answers 500 until failures is cleared. The clearing comes before the
        // retry press so that the retry succeeds.
        backend.failures["GET /library"] = 500
        val main = openTab("trainings")
        waitFor("the error") { runCatching { dialogTexts().contains(main.getString(R.string.error)) }.getOrDefault(false) }
        backend.failures.clear()
        dialog().press(WhichButton.POSITIVE)
        waitFor("the library") { texts(main).contains("Start here") }
    }
}
