/*
 * Loads and saves the user's training plan through TrainingPlanRepository. Each request goes
 * through execute, and its subscription is added to compositeDisposable. Most requests pass the
 * repository's Single straight through. The parameters save wraps a Retrofit Call so that its HTTP
 * status can be read.
 */
package br.com.qualerio.progress.presentation.presenters

import br.com.qualerio.progress.data.model.Filter
import br.com.qualerio.progress.data.model.PlanWeek
import br.com.qualerio.progress.data.model.events.TrainingPlanEditWeekEvent
import br.com.qualerio.progress.data.model.events.TrainingPlanEvent
import br.com.qualerio.progress.data.model.events.TrainingPlanParametersEvent
import br.com.qualerio.progress.data.model.events.TrainingPlanWeekEvent
import br.com.qualerio.progress.data.repository.TrainingPlanRepository
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BasePresenter
import io.reactivex.Single
import io.reactivex.rxkotlin.addTo
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * Loaded plan data reaches the screens as EventBus events; errors go to the callbacks, with a null
 * error when the server answers success false.
 */
class TrainingPlanPresenter @Inject constructor(
    private val trainingPlanRepository: TrainingPlanRepository,
    subscriberOn: ThreadExecutor,
    observerOn: PostThreadExecutor
) : BasePresenter(subscriberOn, observerOn) {

    fun getTrainingPlan(error: (Throwable?) -> Unit) {
        // If the repository returns null, the method returns before subscribing, so no event is
        // posted and error is not called.
        execute(trainingPlanRepository.getTrainingPlan() ?: return)
            .subscribe({
                // EventBus delivers the event only to subscribers registered at the time of
                // posting. With none registered, the loaded plan is dropped.
                if (it.success) EventBus.getDefault().post(TrainingPlanEvent(it.trainingPlan)) else error(null)
            }, { error(it) })
            .addTo(compositeDisposable)
    }

    fun getActualTrainingPlanWeekComplete(error: (Throwable?) -> Unit) {
        execute(trainingPlanRepository.getActualTrainingPlanWeekComplete() ?: return)
            .subscribe({
                // The current week is posted as a TrainingPlanWeekEvent, the same event
                // postActualTrainingPlanWeekEdited sends, so one subscriber handles both.
                if (it.success) EventBus.getDefault().post(TrainingPlanWeekEvent(it.trainingPlan)) else error(null)
            }, { error(it) })
            .addTo(compositeDisposable)
    }

    fun getActualTrainingPlanWeekEdit(weekId: String, error: (Throwable?) -> Unit) {
        execute(trainingPlanRepository.getActualTrainingPlanWeekEdit(weekId) ?: return)
            .subscribe({
                // weekId picks the week to load. It arrives as a TrainingPlanEditWeekEvent that
                // carries planWeek rather than a whole trainingPlan.
                if (it.success) EventBus.getDefault().post(TrainingPlanEditWeekEvent(it.planWeek)) else error(null)
            }, { error(it) })
            .addTo(compositeDisposable)
    }

    /**
     * The week returned by the server also goes out as a TrainingPlanWeekEvent, so the plan
     * screens still open show the edited week.
     */
    fun postActualTrainingPlanWeekEdited(planWeek: PlanWeek, onSuccess: () -> Unit, error: (Throwable?) -> Unit) {
        execute(trainingPlanRepository.postActualTrainingPlanWeekEdited(planWeek) ?: return)
            .subscribe({
                if (it.success) {
                    // The event is posted before onSuccess runs, so subscribers already hold the
                    // edited week when the caller reacts.
                    EventBus.getDefault().post(TrainingPlanWeekEvent(it.trainingPlan))
                    onSuccess()
                } else error(null)
            }, { error(it) })
            .addTo(compositeDisposable)
    }

    fun getTrainingPlanParameters() {
        execute(trainingPlanRepository.getTrainingPlanParameters() ?: return)
            .subscribe({
                // This method has no callback. A response with success false is ignored and
                // failures are only logged, so in those cases the screen gets no event.
                if (it.success) EventBus.getDefault().post(TrainingPlanParametersEvent(it.fields))
            }, { Timber.e(it) })
            .addTo(compositeDisposable)
    }

    /**
     * error gets the HTTP status of a refused request, or the exception and 0 when none came back.
     */
    fun postTrainingPlanParameters(parameters: List<Filter>, onSuccess: () -> Unit, error: (Throwable?, Int) -> Unit) {
        val call = trainingPlanRepository.postTrainingPlanParameters(parameters) ?: return
        // call.execute blocks, so it is wrapped in fromCallable and starts only when execute
        // subscribes the Single.
        execute(Single.fromCallable { call.execute() })
            .subscribe({
                // isSuccessful is true for codes 200 through 299, so a 204 with no body still
                // calls onSuccess. A 404 calls error(null, 404).
                if (it.isSuccessful) onSuccess() else error(null, it.code())
            }, { error(it, 0) })
            .addTo(compositeDisposable)
    }
}
