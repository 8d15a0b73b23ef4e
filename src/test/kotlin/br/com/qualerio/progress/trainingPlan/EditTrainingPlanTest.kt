/*
 * Drives the plan editor at route "edit_training_plan/<planId>". The form of training days, level
 * and start date loads from the backend. The tests toggle options by their shown text, pick a date
 * through the dialog's DatePicker, and confirm the save in a MaterialDialog. After a save, the
 * user's plan in the backend is read back to check the days, level and Monday-aligned start the
 * update produced, and MainActivity's plan tab is checked for the not-yet-started text. Failure
 * entries reach the generic error and the not-found path to ClientSupportActivity; a last test
 * covers the back-press confirmation.
 */
package br.com.qualerio.progress.trainingPlan

import android.app.Activity
import android.view.View
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.R
import br.com.qualerio.progress.presentation.activity.client_support.ClientSupportActivity
import br.com.qualerio.progress.presentation.activity.main.MainActivity
import br.com.qualerio.progress.presentation.router.Router
import com.afollestad.materialdialogs.WhichButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.date.DatePicker
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Calendar

/** Editing the plan's parameters (EditTrainingPlanActivity, route edit_training_plan/:planId). */
class EditTrainingPlanTest : AppTest() {

    /**
     * dd/MM/yyyy is the pattern the form shows dates in, so a date formatted with it can be found
     * on screen by exact text.
     */
    private val DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    private fun openEditor(planId: String): Activity {
        val start = open<Activity>()
        Router.route(start, "edit_training_plan/$planId")
        // The editor counts as ready only once its loading layout is gone, so callers get an
        // activity whose form is filled.
        return next(start).also { edit -> waitFor("the form") { edit.findViewById<View>(R.id.loadingLayout).visibility == View.GONE } }
    }

    /**
     * Every save goes through this confirmation. The text check makes sure the dialog being
     * pressed is that one and not an older dialog.
     */
    private fun save(edit: Activity) {
        edit.findViewById<View>(R.id.buttonSaveChangesEditWeek).performClick()
        assertTrue(texts(lastDialog().window!!.decorView).contains("Are you sure you want to edit your training plan?"))
        lastDialog().press(WhichButton.POSITIVE)
    }

    @Test
    fun chosenParametersRegenerateThePlan() {
        val user = login()
        val edit = openEditor(user.plan!!.id)
        assertTrue(texts(edit).containsAll(listOf("Training days", "Monday", "Sunday", "Level", "Beginner", "Advanced")))

        // Monday, Wednesday and Friday are chosen when the form opens; the not-found test clears
        // exactly these. Adding Sunday, with Monday as 0, should give the day indexes 0, 2, 4 and
        // 6.
        shown(edit, "Sunday").performClick()
        shown(edit, "Advanced").performClick()
        // chosen and unchosen options show the backgrounds the form sets, with no button tint over them
        for ((option, background) in listOf("Advanced" to R.drawable.shape_numee_button_filter_option_pressed, "Beginner" to R.drawable.shape_numee_button_filter_option)) {
            // A null tint list means the background drawable is drawn as is. createdFromResId
            // names the drawable resource Robolectric loaded it from.
            assertNull(shown(edit, option).backgroundTintList)
            assertEquals(background, shadowOf(shown(edit, option).background).createdFromResId)
        }
        // the start date: next week, picked in the date dialog
        edit.findViewById<RecyclerView>(R.id.recyclerEditWeek).scrollToPosition(2)
        settle(millis = 100)
        // The date field shows the plan's current start, so it is found by that formatted date.
        shown(edit, user.plan!!.start.format(DAY)).performClick()
        // The picker is found by searching the dialog's view tree, then set to today plus 7 days
        // through a Calendar.
        datePicker(lastDialog().view).setDate(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 7) })
        lastDialog().press(WhichButton.POSITIVE)
        val nextWeek = LocalDate.now().plusDays(7)
        assertTrue(texts(edit).contains(nextWeek.format(DAY)))
        save(edit)
        // A successful save finishes the editor.
        waitFor("the plan") { edit.isFinishing }

        assertEquals(listOf(0, 2, 4, 6), user.plan!!.days)
        assertEquals("advanced", user.plan!!.level)
        // The expected start is moved back to the Monday of the chosen week, so any weekday picked
        // in next week yields the same date.
        assertEquals(nextWeek.with(DayOfWeek.MONDAY), user.plan!!.start)
        // the plan tab opens on the new plan, which has not started yet
        val main = next(edit)
        assertEquals(MainActivity::class.java, main.javaClass)
        waitFor("the plan tab") { texts(main).contains("Your plan has not started yet") }
        assertTrue(texts(main).contains("Starts on " + nextWeek.with(DayOfWeek.MONDAY).format(DAY)))
    }

    /**
     * Depth-first search. A DatePicker is returned as is. Otherwise the view is cast to ViewGroup
     * and each child is searched in turn. A leaf that is neither throws ClassCastException, which
     * runCatching turns into null, so the search moves on to the next child. firstNotNullOf throws
     * when no child holds a picker.
     */
    private fun datePicker(v: View): DatePicker =
        v as? DatePicker ?: (v as ViewGroup).let { g -> (0 until g.childCount).firstNotNullOf { runCatching { datePicker(g.getChildAt(it)) }.getOrNull() } }

    @Test
    fun aPlanNotFoundLeadsToSupportAndOtherErrorsStay() {
        val user = login()
        val edit = openEditor(user.plan!!.id)
        // Set after the form has loaded, so only the save request fails.
        backend.failures["POST /plan/update"] = 500
        save(edit)
        waitFor("the error") { texts(lastDialog().window!!.decorView).contains("Unfortunately something went wrong.") }
        lastDialog().press(WhichButton.POSITIVE)
        // After a plain server error the editor stays open with its choices.
        assertFalse(edit.isFinishing)

        // no training day chosen: the server finds no plan (404)
        backend.failures.clear()
        // Clicking the three days chosen on load unchooses all of them. The backend answers 404 to
        // a plan update with no days.
        listOf("Monday", "Wednesday", "Friday").forEach { shown(edit, it).performClick() }
        save(edit)
        waitFor("the not-found dialog") { texts(lastDialog().window!!.decorView).contains("The training plan was not found.") }
        lastDialog().press(WhichButton.POSITIVE)
        assertEquals(ClientSupportActivity::class.java.name, started(edit).component!!.className)
        // The not-found path both starts support and finishes the editor.
        assertTrue(edit.isFinishing)
    }

    @Test
    fun backAsksBeforeLeavingWithoutSaving() {
        val user = login()
        val edit = openEditor(user.plan!!.id)
        // Back shows a Quit confirmation. NEGATIVE keeps the editor open and POSITIVE leaves.
        edit.onBackPressed()
        assertTrue(texts(lastDialog().window!!.decorView).contains("Quit"))
        lastDialog().press(WhichButton.NEGATIVE)
        assertFalse(edit.isFinishing)
        edit.onBackPressed()
        lastDialog().press(WhichButton.POSITIVE)
        assertTrue(edit.isFinishing)
    }
}
