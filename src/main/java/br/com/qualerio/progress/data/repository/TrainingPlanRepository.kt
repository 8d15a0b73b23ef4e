/*
 * Reads and edits training plan data. It covers the current week, a single week for editing, the
 * full plan, and the plan parameters. Each call fetches a service from the static APIClient when
 * it runs, so every method can return null, and callers must check before subscribing. Reads and
 * week edits use the reactive service and return Singles. Saving parameters uses the simple
 * service and returns a Retrofit Call, which the caller executes or enqueues. A week is normally
 * fetched with getActualTrainingPlanWeekEdit and sent back through
 * postActualTrainingPlanWeekEdited, which answers with a refreshed week response.
 */
package br.com.qualerio.progress.data.repository

import android.content.Context

import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.Filter
import br.com.qualerio.progress.data.model.PlanWeek
import br.com.qualerio.progress.data.model.requests.TrainingPlanParametersPostRequest
import br.com.qualerio.progress.data.model.responses.TrainingPlanParametersResponse
import br.com.qualerio.progress.data.model.responses.TrainingPlanResponse
import br.com.qualerio.progress.data.model.responses.TrainingPlanWeekEditResponse
import br.com.qualerio.progress.data.model.responses.TrainingPlanWeekResponse
import br.com.qualerio.progress.di.qualifier.ApplicationContext

import io.reactivex.Single

import javax.inject.Inject

import okhttp3.ResponseBody

import retrofit2.Call

/**
 * Reads and updates training plan data through the [APIClient] services.
 */
class TrainingPlanRepository @Inject constructor(@ApplicationContext context: Context): BaseRepository(context) {

    /**
     * Returns the current [TrainingPlanWeekResponse] from the API, or null when no service is available.
     */
    fun getActualTrainingPlanWeekComplete(): Single<TrainingPlanWeekResponse>? {
        // The "actual" week comes from the endpoint for today's training plan.
        return APIClient.getReactiveService()?.getTodayTrainingPlan()
    }

    /**
     * The weekId selects which week is returned in its editable form.
     */
    fun getActualTrainingPlanWeekEdit(weekId: String): Single<TrainingPlanWeekEditResponse>? {
        return APIClient.getReactiveService()?.getTrainingPlanWeekEdit(weekId)
    }

    fun getTrainingPlan(): Single<TrainingPlanResponse>? {
        return APIClient.getReactiveService()?.getTrainingPlan()
    }

    /**
     * The week's own weekId picks the target week and the whole PlanWeek is the body, so the id
     * must match the week being edited.
     */
    fun postActualTrainingPlanWeekEdited(planWeek: PlanWeek): Single<TrainingPlanWeekResponse>? {
        return APIClient.getReactiveService()?.postTrainingPlanWeekEdited(planWeek.weekId, planWeek)
    }

    fun getTrainingPlanParameters(): Single<TrainingPlanParametersResponse>? {
        return APIClient.getReactiveService()?.getTrainingPlanParametersEdit()
    }

    /**
     * The filter list is wrapped in a request object before sending. An empty list is still sent
     * as is.
     */
    fun postTrainingPlanParameters(parameters: List<Filter>): Call<ResponseBody>? {
        val trainingPlanParametersRequest = TrainingPlanParametersPostRequest(parameters)
        return APIClient.getSimpleService()?.postTrainingPlanParametersEdited(trainingPlanParametersRequest)
    }

}
