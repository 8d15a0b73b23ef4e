/*
 * Lets the user reorder the days of one training-plan week and save the result. onCreate injects
 * the presenter, registers on the EventBus, wires the list with drag support, and asks the
 * presenter to load the week whose id came in the intent extras. The loaded week does not come
 * back as a return value: it arrives later as a TrainingPlanEditWeekEvent, which stores planWeek,
 * fills the adapter and hides the loading layout. Saving sends planWeek back through the
 * presenter, so the save button depends on that event having arrived first.
 */
package br.com.qualerio.progress.presentation.activity.trainingPlan

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.PlanWeek
import br.com.qualerio.progress.data.model.TrainingWeekItem
import br.com.qualerio.progress.data.model.events.TrainingPlanEditWeekEvent
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.base.setupToolbar
import br.com.qualerio.progress.presentation.base.showLoadingLayout
import br.com.qualerio.progress.presentation.presenters.TrainingPlanPresenter
import br.com.qualerio.progress.presentation.view.adapter.DragManagerWeekAdapter
import br.com.qualerio.progress.presentation.view.adapter.TrainingPlanWeekAdapter
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_edit_training_plan_week.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EditWeekTrainingPlanActivity : BaseActivity() {
    /**
     * Filled by WorkoutApplication.component.inject in onCreate, so no presenter call may happen
     * before that line.
     */
    @Inject lateinit var presenter: TrainingPlanPresenter


    /**
     * Assigned only in onTrainingPlanWeekUpdate and read by saveChanges, so it is uninitialized
     * until the first event arrives.
     */
    private lateinit var planWeek: PlanWeek
    private lateinit var weekAdapter: TrainingPlanWeekAdapter

    companion object {

        /**
         * Intent extra key under which the caller passes the week id as a String.
         */
        const val WEEK_ID_EXTRAS = "weekIdExtras"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setContentView(R.layout.activity_edit_training_plan_week)
        WorkoutApplication.component.inject(this)
        // Registering before getTrainingPlanWeek is called means the subscriber is already in
        // place when the loaded week's event is posted.
        EventBus.getDefault().register(this)


        // Created before configureRecyclerView, which attaches this instance to the list.
        weekAdapter = TrainingPlanWeekAdapter(this)

        // Configure recycler view

        configureRecyclerView()

        // Setup Toolbar

        setupToolbar(R.string.edit_program)

        // Show loading Layout

        showLoadingLayout(true)

        // Set Save Button Action

        buttonSaveChangesEditWeek.setOnClickListener {
            saveChanges()
        }

        // Get Train Program

        if (intent.extras != null && intent.extras!!.containsKey(WEEK_ID_EXTRAS)) {
            val weekId = intent.extras!!.getString(WEEK_ID_EXTRAS)
            // A null extra value becomes an empty id, which is still sent to the presenter.
            getTrainingPlanWeek(weekId ?: "")
        } else {
            // Without the extra there is no week to load, so both retry and cancel just close the
            // screen.
            handleRequestError(onRetry = {
                finish()
            }, onCancel = { finish() })
        }

    }

    private fun configureRecyclerView() {
        recyclerEditWeek.adapter = weekAdapter
        val linearLayoutManager = LinearLayoutManager(this)
        recyclerEditWeek.layoutManager = linearLayoutManager

        // Hooks DragManagerWeekAdapter into the list through ItemTouchHelper so items of
        // weekAdapter can be moved by touch; the direction flags are passed through as given.
        val callback = DragManagerWeekAdapter(this, weekAdapter, ItemTouchHelper.DOWN or ItemTouchHelper.UP, ItemTouchHelper.DOWN)
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recyclerEditWeek)

    }

    private fun saveChanges() {

        // On success the confirm event is logged and the screen closes; on failure retry also
        // closes the screen instead of posting again.
        presenter.postActualTrainingPlanWeekEdited(planWeek, {

            Analytics.customEvent("plan_edit_program_confirm")
            finish()

        }) { responseError ->
            handleRequestError(responseError, onRetry = {
                finish()
            })
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar up button goes through onBackPressed, so it shows the same quit
                // confirmation.
                onBackPressed()
                true
            }

            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onBackPressed() {
        // Only the positive button calls super.onBackPressed and leaves; the negative button does
        // nothing. Every call is null-safe, so when SafeMaterialDialog yields null no dialog
        // appears and back is ignored.
        SafeMaterialDialog(this)?.title(R.string.quit)?.message(R.string.quit_without_save_message)
                ?.positiveButton {
                    super.onBackPressed()
                }
                ?.negativeButton {}
                ?.show()

    }

    override fun onDestroy() {
        // Releases the presenter and unregisters from the EventBus before the activity is torn
        // down, so no later event reaches this instance.
        presenter.destroy()
        EventBus.getDefault().unregister(this)

        super.onDestroy()
    }

    /**
     * The week is delivered through onTrainingPlanWeekUpdate; on error, retry calls this method
     * again with the same id.
     */
    internal fun getTrainingPlanWeek(weekId: String) {

        presenter.getActualTrainingPlanWeekEdit(weekId) { responseError ->
            handleRequestError(responseError, onRetry = {
                getTrainingPlanWeek(weekId)
            })
        }


    }

    private fun updateWeekItems(weekDays: List<TrainingWeekItem>) {
        // toMutableList hands the adapter a new list rather than planWeek.weekDays itself.
        weekAdapter.updateList(weekDays.toMutableList(), true)

    }


    /**
     * MAIN mode runs this handler on the UI thread whatever thread posts the event, so it may
     * touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTrainingPlanWeekUpdate(event: TrainingPlanEditWeekEvent) {

        // Each event replaces planWeek, so a later event drops whatever the earlier one held.
        planWeek = event.trainingPlanWeek

        updateWeekItems(planWeek.weekDays)

        // Hide Loading layout
        showLoadingLayout(false)

    }

}
