/*
 * Covers the training search, exercise search and filter screens, driving the toolbar search
 * field, tag chips and list rows, and checks the backend calls and the intents each pick starts.
 * The search helper expands the toolbar's search item, sets the query without submitting and
 * settles for 200 ms, so assertions read the list after filtering. Server failures are injected
 * under a "METHOD path" key before routing. Premium access is toggled through the "cortesy"
 * preference. The filter test follows the flow to a second screen that generates the training and
 * then starts it.
 */
package br.com.qualerio.progress.social

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.activity.add_exercise.AddExerciseActivity
import br.com.qualerio.progress.presentation.activity.filter.FilterActivity
import br.com.qualerio.progress.presentation.activity.search.SearchExercisesActivity
import br.com.qualerio.progress.presentation.activity.subscription.SubscriptionActivity
import br.com.qualerio.progress.presentation.activity.training.TrainingActivity
import br.com.qualerio.progress.presentation.activity.workouts.WorkoutsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SearchTest : AppTest() {

    /**
     * The menu item is expanded before its SearchView is used; setQuery with submit set to false
     * changes the query without a submit event.
     */
    private fun Activity.search(query: String) {
        val item = findViewById<Toolbar>(R.id.toolbarSearchExercises).menu.findItem(R.id.itemSearch)
        item.expandActionView()
        (item.actionView as SearchView).setQuery(query, false)
        settle(millis = 200)
    }

    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity

    /**
     * Matches the request log on the method and path joined by a space, the same form used for the
     * failure keys.
     */
    private fun calls(call: String) = backend.requests.filter { "${it.method} ${it.path}" == call }

    @Test
    fun searchTrainingsListsFiltersPostsTheTermAndOpensATraining() {
        login()
        val screen = route("search_trainings")
        waitFor("the trainings") { "Starter" in texts(screen) }
        assertTrue(texts(screen).containsAll(listOf("beginner", "cardio")))

        screen.search("co")
        // Two queries typed in turn must still yield exactly one search POST, since single()
        // throws when there are two, and that POST must carry the full term.
        screen.search("coach")
        assertTrue("Run coach" in texts(screen))
        assertFalse("Starter" in texts(screen))
        waitFor("the term posted") { calls("POST /training/search").isNotEmpty() }
        assertTrue(calls("POST /training/search").single().body.contains("coach"))

        // Clearing the query brings back the full list so the Starter row can be clicked; its card
        // starts the workouts screen with the training id extra.
        screen.search("")
        screen.row("Starter").findViewById<View>(R.id.imageViewCollectionCard).performClick()
        val workouts = started(screen)
        assertEquals(WorkoutsActivity::class.java.name, workouts.component!!.className)
        assertEquals("t-start", workouts.getStringExtra("trainingIdExtras"))
    }

    @Test
    fun searchTrainingsTagsNarrowTheListAndALockedTrainingLeadsToThePaywall() {
        login()
        val screen = route("search_trainings")
        waitFor("the trainings") { "Starter" in texts(screen) }
        screen.withText("cardio").performClick()
        settle(millis = 200)
        // Selecting the cardio tag leaves exactly one item in the adapter; the same tag is clicked
        // a second time before the search for the locked training.
        assertEquals(1, screen.findViewById<RecyclerView>(R.id.recyclerSearch).adapter!!.itemCount)
        assertTrue("Run coach" in texts(screen))
        screen.withText("cardio").performClick()
        screen.search("pro")

        screen.row("Pro program").findViewById<View>(R.id.imageViewCollectionCard).performClick()
        // The locked training's card starts the subscription screen instead of the workouts
        // screen.
        assertEquals(SubscriptionActivity::class.java.name, started(screen).component!!.className)
    }

    @Test
    fun searchTrainingsServerErrorShowsTheErrorAndCancelCloses() {
        login()
        backend.failures["GET /training/search"] = 500
        val screen = route("search_trainings")
        waitFor("the error") { "Unfortunately something went wrong." in dialogTexts() }
        // Pressing Cancel on the load error must finish the search screen.
        dialog().withText("Cancel").performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun searchExercisesFiltersAndAPickOpensTheLogScreenForThePlan() {
        login()
        val screen = route("search_exercises_plan")
        waitFor("the exercises") { "Squats" in texts(screen) }
        screen.search("SQU")
        // The upper-case query still matches, so the filter ignores case; a query with no match
        // shows the empty-state text.
        assertEquals(listOf("Squats"), texts(screen.findViewById<View>(R.id.recyclerSearch)))
        screen.search("zzz")
        assertTrue("No items found." in texts(screen))

        screen.search("squ")
        screen.row("Squats").performClick()
        val log = started(screen)
        assertEquals(AddExerciseActivity::class.java.name, log.component!!.className)
        assertEquals("ex-squat", log.getStringExtra("exerciseId"))
        // The picked exercise carries its id, a duration of 30 and the add-to-plan flag into the
        // log screen.
        assertEquals(30, log.getIntExtra("duration", 0))
        assertTrue(log.getBooleanExtra("addToPlan", false))
    }

    @Test
    fun exercisesRouteIsForPremiumUsersOnly() {
        login()
        val host = route("search_exercises")
        waitFor("the exercises") { "Squats" in texts(host) }
        // Routing to "exercises" from a free account starts the paywall; once the "cortesy"
        // preference is set to true, the same route opens the exercise search.
        br.com.qualerio.progress.presentation.router.Router.route(host, "exercises")
        assertEquals(SubscriptionActivity::class.java.name, started(host).component!!.className)

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("cortesy", true).commit()
        br.com.qualerio.progress.presentation.router.Router.route(host, "exercises")
        assertEquals(SearchExercisesActivity::class.java.name, started(host).component!!.className)
    }

    @Test
    fun searchExercisesServerErrorOffersARetry() {
        login()
        backend.failures["GET /exercises"] = 500
        val screen = route("search_exercises")
        waitFor("the error") { "Unfortunately something went wrong." in dialogTexts() }
        // The failure is cleared before OK is pressed, so the retried request succeeds and the
        // list loads.
        backend.failures.clear()
        dialog().withText("OK").performClick()
        waitFor("the exercises") { "Squats" in texts(screen) }
    }

    @Test
    fun filterShowsTheFormAndGeneratesWithTheChoices() {
        login()
        val intent = Intent(RuntimeEnvironment.getApplication(), FilterActivity::class.java)
            .putExtra(FilterActivity.PARAM_WORKOUT_ID, "t-start")
        val screen = open<FilterActivity>(intent)
        waitFor("the form") { "Duration" in texts(screen) }
        assertTrue(texts(screen).containsAll(listOf("Minutes of exercise", "20 min", "Focus", "Legs")))
        screen.withText("30 min").performClick()
        screen.withText("Legs").performClick()
        screen.findViewById<View>(R.id.buttonFilterFinish).performClick()
        val loading = next(screen)
        waitFor("the generated training") { calls("POST /training/t-start/generate").isNotEmpty() }
        val body = calls("POST /training/t-start/generate").single().body
        // Each choice must appear in the posted JSON as its id and label with value true; the body
        // is passed as the message so that a failure shows it.
        assertTrue(body, Regex("\"id\":\"30\",\"label\":\"30 min\",\"value\":true").containsMatchIn(body))
        assertTrue(body, Regex("\"id\":\"legs\",\"label\":\"Legs\",\"value\":true").containsMatchIn(body))
        val start = loading.findViewById<View>(R.id.buttonInitTraining)
        // The test waits for the start button on the loading screen to become visible before
        // clicking it, and the click must start the training screen.
        waitFor("the download") { start.visibility == View.VISIBLE }
        assertTrue("30 minute workout" in texts(loading))
        start.performClick()
        assertEquals(TrainingActivity::class.java.name, started(loading).component!!.className)
    }
}
