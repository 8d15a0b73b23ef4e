/*
 * Screen for reviewing and saving a training plan's parameters. onCreate injects the presenter,
 * registers on the default EventBus and asks the presenter for the parameters. They come back as a
 * TrainingPlanParametersEvent on the main thread, which fills the FilterAdapter and hides the
 * loading layout. Saving posts the adapter's filterList through the presenter after a confirmation
 * dialog: success routes to "plan" and closes, a 404 opens a not-found dialog, and other failures
 * go to the shared request error handler.
 */
package br.com.qualerio.progress.presentation.activity.trainingPlan

import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.events.TrainingPlanParametersEvent
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.base.setupToolbar
import br.com.qualerio.progress.presentation.base.showLoadingLayout
import br.com.qualerio.progress.presentation.presenters.TrainingPlanPresenter
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.presentation.view.adapter.FilterAdapter
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import kotlinx.android.synthetic.main.activity_edit_training_plan_week.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import javax.inject.Inject

class EditTrainingPlanActivity : BaseActivity() {

    companion object {
        const val PLAN_ID_EXTRAS = "planIdExtras"
    }

    @Inject
    lateinit var presenter: TrainingPlanPresenter

    private lateinit var adapter: FilterAdapter

    private var planId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_training_plan_week)
        WorkoutApplication.component.inject(this)
        // Registration comes before the parameters are requested below, so the reply event already
        // has a subscriber.
        EventBus.getDefault().register(this)

        adapter = FilterAdapter(activity = this)
        recyclerEditWeek.adapter = adapter
        recyclerEditWeek.layoutManager = LinearLayoutManager(this)

        // The loading layout stays up until the parameters event arrives or the error handler
        // takes over.
        showLoadingLayout(true)
        if (intent.extras?.containsKey(PLAN_ID_EXTRAS) == true) {
            // getString returns a nullable value, so if the key maps to null, toString stores the
            // text "null" rather than an empty id.
            planId = intent.extras?.getString(PLAN_ID_EXTRAS).toString()
            presenter.getTrainingPlanParameters()
        } else {
            // Without a plan id there is nothing to edit: show the error and close
            handleRequestError(onRetry = { finish() }, onCancel = { finish() })
        }

        buttonSaveChangesEditWeek.setOnClickListener { finishAndSaveChanges() }
        setupToolbar(R.string.edit_training_plan)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // When SafeMaterialDialog yields null, run is skipped, so no dialog appears and the back
        // press does not leave the screen.
        SafeMaterialDialog(this)?.run {
            title(R.string.quit)
            message(R.string.quit_without_save_message)
            // Only the positive button reaches the real Activity back navigation, which discards
            // unsaved edits.
            positiveButton { super.onBackPressed() }
            negativeButton { _ -> }
            show()
        }
    }

    private fun finishAndSaveChanges() {
        SafeMaterialDialog(this)?.run {
            title(R.string.edit_training_plan)
            message(R.string.are_you_shure_edit_plan)

            positiveButton {
                showLoadingLayout(true)
                // Sends the adapter's current list, including the user's edits; the first lambda
                // handles success and the second receives the error and HTTP status.
                presenter.postTrainingPlanParameters(adapter.filterList,
                        {
                            Analytics.customEvent("plan_edit_plan_confirm")
                            Router.route(this@EditTrainingPlanActivity, "plan")
                            finish()
                        },
                        { e: Throwable?, httpCode: Int ->
                            showLoadingLayout(false)
                            // A 404 means the plan no longer exists, so a retry would not help and
                            // the user is offered support instead.
                            if (httpCode == 404) {
                                Analytics.customEvent("plan_not_found")
                                handleNotFoundTraining()
                            } else {
                                handleRequestError(e)
                            }
                        }
                )
            }

            negativeButton { _ -> }
            show()
        }
    }

    internal fun handleNotFoundTraining() {
        SafeMaterialDialog(this)?.run {
            title(R.string.error)
            message(R.string.not_fount_plan_error)
            // Not cancelable, so the user must choose; the negative button only logs the event and
            // leaves the screen open.
            cancelable(false)
            positiveButton {
                Analytics.customEvent("plan_not_found_support")
                Router.route(this@EditTrainingPlanActivity, "client_support")
                finish()
            }
            negativeButton {
                Analytics.customEvent("plan_not_found_cancel")
            }
            show()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTrainingPlanParametersUpdate(event: TrainingPlanParametersEvent) {
        // Replaces the whole list with a mutable copy of the event's params, so the adapter's
        // edits never change the event object.
        adapter.filterList = event.params.toMutableList()
        showLoadingLayout(false)
    }

    override fun onDestroy() {
        // Called on every destroy, so the presenter is released and EventBus stops delivering
        // events to a dead activity.
        presenter.destroy()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
