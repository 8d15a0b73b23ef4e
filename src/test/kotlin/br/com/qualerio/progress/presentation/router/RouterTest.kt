/*
 * Unit tests for Router.route against a plain Robolectric activity, reading each started intent
 * through its shadow. The route may carry the app's scheme prefix or leave it out. Path segments
 * given as parameters are copied into intent extras. A star takes the rest of the path, including
 * slashes and the query. A left-out optional segment gets a default extra. A Bundle passed to
 * route is copied into the intent. An unknown path starts nothing.
 */
package br.com.qualerio.progress.presentation.router

import android.app.Activity
import android.os.Bundle
import br.com.qualerio.progress.presentation.activity.add_exercise.AddExerciseActivity
import br.com.qualerio.progress.presentation.activity.badges.BadgesActivity
import br.com.qualerio.progress.presentation.activity.login.LoginChatActivity
import br.com.qualerio.progress.presentation.activity.social.FeedCommentActivity
import br.com.qualerio.progress.presentation.activity.social.LikesActivity
import br.com.qualerio.progress.presentation.activity.webview.WebViewActivity
import br.com.qualerio.progress.presentation.activity.workouts.WorkoutsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RouterTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own activity and no started
     * intents carry over.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Each call takes the next started intent from the queue, and returns null when there is none.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun matchesParamsWithOrWithoutTheScheme() {
        Router.route(activity, "${Router.getScheme()}://workouts/abc-1")
        val intent = started()
        assertEquals(WorkoutsActivity::class.java.name, intent.component!!.className)
        // In workouts/abc-1, the segment after workouts lands in the trainingIdExtras extra.
        assertEquals("abc-1", intent.getStringExtra("trainingIdExtras"))

        // The same kind of path works without the scheme.
        Router.route(activity, "feed/p9/comments")
        assertEquals(FeedCommentActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun firstMountedMatchWinsAndStarTakesTheRest() {
        // This path resolves to the likes screen and not to the comments screen that the same
        // prefix leads to.
        Router.route(activity, "feed/p9/likes")
        val likes = started()
        assertEquals(LikesActivity::class.java.name, likes.component!!.className)
        assertEquals("p9", likes.getStringExtra("postId"))

        // The star captures the whole URL, including its "://", slashes and query string, into
        // URL_PARAM.
        Router.route(activity, "webview/https://example.org/a?b=1")
        val web = started()
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals("https://example.org/a?b=1", web.getStringExtra(WebViewActivity.URL_PARAM))
    }

    @Test
    fun unknownPathStartsNothing() {
        Router.route(activity, "no/such/route")
        // A null here means no intent was started.
        assertNull(started())
    }

    @Test
    fun aParamTakesOneSegmentAndTheDataRidesAlong() {
        Router.route(activity, "log/ex-run")
        // Without the duration segment, the extra is 10. The 0 passed to getIntExtra is only the
        // fallback for a missing extra, so getting 10 shows that the router set it.
        assertEquals(10, started().getIntExtra("duration", 0))
        Router.route(activity, "log/ex-run/25")
        val log = started()
        // Comparing a pair checks the class and the duration in one assertion; the "25" segment
        // arrives as the int 25.
        assertEquals(AddExerciseActivity::class.java.name to 25, log.component!!.className to log.getIntExtra("duration", 0))

        // A parameter takes exactly one segment, so u2 is the id and badges selects the screen.
        Router.route(activity, "profile/u2/badges")
        assertEquals(BadgesActivity::class.java.name, started().component!!.className)

        // The Bundle passed as the third argument is copied into the started intent.
        Router.route(activity, "volatile_chat/state_plan_start", Bundle().apply { putString(Router.LOGIN_PARTNERS_METADATA, "{}") })
        val chat = started()
        assertEquals(LoginChatActivity::class.java.name, chat.component!!.className)
        // volatile_chat sets volatileChat to true and passes the state id as initState, next to
        // the partners metadata from the Bundle.
        assertEquals(listOf(true, "state_plan_start", "{}"),
            listOf(chat.getBooleanExtra("volatileChat", false), chat.getStringExtra("initState"), chat.getStringExtra(Router.LOGIN_PARTNERS_METADATA)))
    }
}
