/*
 * Wraps exercise endpoints of the reactive API service: fetching an exercise, posting a log with
 * or without an image, and deleting a log. Each method asks APIClient for the service on every
 * call. When no service is available, the method returns null instead of a Single, so callers must
 * null-check first.
 */
package br.com.qualerio.progress.data.repository

import android.content.Context

import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.requests.ExerciseRequest
import br.com.qualerio.progress.data.model.requests.LogExerciseRequest
import br.com.qualerio.progress.data.model.requests.LogRequest
import br.com.qualerio.progress.data.model.responses.BaseResponse
import br.com.qualerio.progress.di.qualifier.ApplicationContext

import io.reactivex.Single

import java.util.HashMap

import javax.inject.Inject

import okhttp3.MultipartBody
import okhttp3.RequestBody

class ExerciseRepository @Inject constructor(@ApplicationContext context: Context) : BaseRepository(context) {

    fun getExercise(exerciseId: String): Single<ExerciseRequest>? {
        return APIClient.getReactiveService()?.getExercise(exerciseId)
    }

    fun postLog(logExerciseRequest: LogExerciseRequest): Single<LogRequest>? {
        return APIClient.getReactiveService()?.postLog(logExerciseRequest)
    }

    /**
     * The map carries the text form fields and the part carries the image file. Both go into one
     * multipart request.
     */
    fun postLogWithImage(imagePartMap: HashMap<String, RequestBody>, bodyImage: MultipartBody.Part): Single<LogRequest>? {
        return APIClient.getReactiveService()?.postLogWithImage(imagePartMap,bodyImage)
    }

    /**
     * The repository method is called deleteLog, but it uses the postDeleteLog endpoint and passes
     * only the log id.
     */
    fun deleteLog(id: String): Single<BaseResponse>? {
        return APIClient.getReactiveService()?.postDeleteLog(id)
    }
}
