/*
 * Shows the whole training plan as a vertical stack of expandable week sections, each holding a
 * RecyclerView of that week's days. onCreate registers with EventBus, shows the loading layout and
 * asks the presenter for the plan; since only an error callback is passed, the screen's content
 * comes from the TrainingPlanEvent handler, which rebuilds every week and hides the loading
 * layout. TrainingPlanWeekEvent refreshes a single week, found by the weekId stored as the view
 * tag. AccessLevelUpdateEvent triggers a delayed reload, and onDestroy releases the presenter,
 * pending callbacks and the EventBus registration.
 */
package br.com.qualerio.progress.presentation.activity.trainingPlan

import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.PlanWeek
import br.com.qualerio.progress.data.model.TrainingPlan
import br.com.qualerio.progress.data.model.events.AccessLevelUpdateEvent
import br.com.qualerio.progress.data.model.events.TrainingPlanEvent
import br.com.qualerio.progress.data.model.events.TrainingPlanWeekEvent
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.base.showLoadingLayout
import br.com.qualerio.progress.presentation.base.setupToolbar
import br.com.qualerio.progress.presentation.presenters.TrainingPlanPresenter
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.presentation.view.adapter.TrainingPlanWeekAdapter

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_training_plan_complete.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CompleteTrainingPlanActivity : BaseActivity() {

    @Inject
    lateinit var presenter: TrainingPlanPresenter

    private var weekAdapter: TrainingPlanWeekAdapter? = null
    /**
     * Created with the activity, so it posts to the main thread; it only carries the delayed
     * reload, whose pending callbacks are cleared in onDestroy.
     */
    private val handlerDelay = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        setContentView(R.layout.activity_training_plan_complete)
        WorkoutApplication.component.inject(this)
        // Registered before getTrainingPlan runs, so a plan event posted in response is not
        // missed; it must stay paired with the unregister in onDestroy.
        EventBus.getDefault().register(this)
        // Stays visible until the TrainingPlanEvent handler turns it off.
        showLoadingLayout(true)
        setupToolbar(R.string.training_plan)
        getTrainingPlan()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * On failure the retry action closes the screen instead of requesting the plan again.
     */
    private fun getTrainingPlan() {
        presenter.getTrainingPlan(
            error = {
                handleRequestError(it, onRetry = { finish() })
            }
        )
    }

    private fun updateAllWeekItems(trainingPlan: TrainingPlan) {
        // Clearing first keeps repeated plan events, such as the reload after an access-level
        // change, from stacking duplicate week sections.
        containerTrainingPlanComplete.removeAllViews()
        trainingPlan.planWeeks.forEachIndexed { index, planWeek ->
            mountWeekItem(planWeek, index)
        }
    }

    private fun updateWeek(planWeek: PlanWeek) {
        // Only week views already mounted can be refreshed; a weekId with no matching tag changes
        // nothing.
        if (containerTrainingPlanComplete.childCount > 0) {
            containerTrainingPlanComplete.children.forEach { itemWeek ->
                if (itemWeek.tag == planWeek.weekId) {
                    val recyclerView = itemWeek.findViewById<RecyclerView>(R.id.recyclerCompletePlan)
                    if (recyclerView.adapter is TrainingPlanWeekAdapter) {
                        (recyclerView.adapter as TrainingPlanWeekAdapter)
                            .updateList(trainingWeekItems = planWeek.weekDays.toMutableList())
                    }
                }
            }
        }
    }

    private fun mountWeekItem(planWeek: PlanWeek, index: Int) {
        // Inflated without a parent, then attached to the container at the end of this method.
        val itemLayout = layoutInflater.inflate(R.layout.item_week_training_plan_complete, null)

        // This tag is the key updateWeek matches against.
        itemLayout.tag = planWeek.weekId
        val textWeekName = itemLayout.findViewById<TextView>(R.id.textWeekNameCompletePlan)
        val buttonEdit = itemLayout.findViewById<View>(R.id.buttonEditCompletePlan)
        val headerWeek = itemLayout.findViewById<View>(R.id.headerWeekCompletePlan)
        val textActual = itemLayout.findViewById<View>(R.id.textActualCompletePlan)
        val imageExpandCollapse = itemLayout.findViewById<ImageView>(R.id.imageExpandCollapse)
        val recyclerView = itemLayout.findViewById<RecyclerView>(R.id.recyclerCompletePlan)

        // The label is one-based: index 0 is shown as week 1.
        textWeekName.text = resources.getString(R.string.week_mask, (index + 1))
        buttonEdit.setOnClickListener {
            Router.route(this, "edit_training_plan_week/${planWeek.weekId}")
        }
        headerWeek.setOnClickListener {
            expandCollapseWeek(recyclerView, buttonEdit, imageExpandCollapse)
        }

        val context = this
        // Premium users open the tapped workout; others are sent to the subscription screen with
        // the source event name and, when present, the item's sellGroup.
        val weekAdapter = TrainingPlanWeekAdapter(context = context, onItemClick = {
            if (AuthPreferences.getIsPremium()) {
                Router.route(this@CompleteTrainingPlanActivity, "loadingWorkout/${it.trainingId}/${it.workoutId}")
            } else {
                val bundle = Bundle().apply {
                    putString(Router.SUBS_FROM_EVENT, "itemClickPlanComplete")
                    if (it.sellGroup != null)
                        putString(Router.SUBS_REMOTE_ID, it.sellGroup)
                }
                Router.route(this@CompleteTrainingPlanActivity, "subscription", bundle)
            }
        })

        recyclerView.apply {
            adapter = weekAdapter
            layoutManager = LinearLayoutManager(context)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            setHasFixedSize(true)
            // Every week starts collapsed; only the current week is expanded below.
            visibility = View.GONE
        }
        buttonEdit.visibility = View.GONE
        textActual.visibility = View.GONE
        if (isActualWeek(planWeek)) {
            // The list is GONE at this point, so the toggle expands it and shows the edit button.
            expandCollapseWeek(recyclerView, buttonEdit, imageExpandCollapse)
            textActual.visibility = View.VISIBLE
            textWeekName.setTextColor(ContextCompat.getColorStateList(context, R.color.my_primary_text))
        } else {
            textWeekName.setTextColor(ContextCompat.getColorStateList(context, R.color.my_secondary_text))
        }
        // The list is filled last, after the adapter and layout manager are attached.
        weekAdapter.updateList(planWeek.weekDays.toMutableList())

        containerTrainingPlanComplete.addView(itemLayout)
    }

    /**
     * The recycler's visibility holds the open or closed state, so each header tap flips it and
     * keeps the edit button and icon in step.
     */
    private fun expandCollapseWeek(recycler: View, editButton: View, image: ImageView) {
        if (recycler.visibility != View.VISIBLE) {
            expand(recycler)
            editButton.visibility = View.VISIBLE
            image.setImageResource(R.drawable.ic_collapse)
        } else {
            collapse(recycler)
            editButton.visibility = View.GONE
            image.setImageResource(R.drawable.ic_expands)
        }
    }

    /**
     * True when any day of the week has isToday set; for days with flags false, true, false the
     * result is true. The loop does not stop early, so later days are still visited.
     */
    private fun isActualWeek(week: PlanWeek): Boolean {
        var result = false
        week.weekDays.forEach { workout ->
            if (workout.isToday) {
                result = workout.isToday
            }
        }
        return result
    }

    /**
     * Rebound on every plan event so the button always routes with the latest planId.
     */
    private fun updateListeners(trainingPlan: TrainingPlan) {
        findViewById<Button>(R.id.buttonEditPlan).setOnClickListener {
            Analytics.customEvent("plan_edit_plan_button")
            Router.route(this, "edit_training_plan/${trainingPlan.planId}")
        }
    }

    /*
     * Events methods
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTrainingPlanWeekUpdate(event: TrainingPlanEvent) {
        updateAllWeekItems(event.trainingPlan)
        updateListeners(event.trainingPlan)
        showLoadingLayout(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTrainingPlanWeekUpdate(event: TrainingPlanWeekEvent) {
        // Refreshes only the matching week's day list, keeping every section's expanded or
        // collapsed state.
        updateWeek(event.trainingPlanWeek.planWeek)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AccessLevelUpdateEvent) {
        showLoadingLayout(true)
        // Waits 500 ms before reloading and skips the reload if the activity is finishing; the
        // loading layout shown above stays up until the next plan event.
        handlerDelay.postDelayed({
            if (!isFinishing) {
                runOnUiThread {
                    getTrainingPlan()
                }
            }
        }, 500)
    }

    override fun onDestroy() {
        // The presenter is released and pending reloads are dropped before unregistering, so no
        // late callback or event reaches a destroyed screen.
        presenter.destroy()
        handlerDelay.removeCallbacksAndMessages(null)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
