/*
 * Loads an exercise and logs, photo-logs and deletes exercise entries through ExerciseRepository,
 * reporting outcomes to the caller's callbacks. getExercise, postLog and postLogWithImage share
 * one isRefreshing flag, so while any of them has a request pending the others return without
 * sending. deleteLog ignores the flag. Any repository call may return null, in which case nothing
 * is subscribed. Success callbacks run only when the response's success field is true, and the
 * photo upload turns the log request into per-field multipart parts through Gson.
 */
package br.com.qualerio.progress.presentation.presenters

import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.Exercise
import br.com.qualerio.progress.data.model.events.ProfileUpdateEvent
import br.com.qualerio.progress.data.model.requests.LogExerciseRequest
import br.com.qualerio.progress.data.repository.ExerciseRepository
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BasePresenter
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import io.reactivex.rxkotlin.addTo
import java.io.File
import java.util.HashMap
import javax.inject.Inject
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus

class ExercisePresenter @Inject constructor(
        private val exerciseRepository: ExerciseRepository,
        subscriberOn: ThreadExecutor,
        observerOn: PostThreadExecutor
) : BasePresenter(subscriberOn, observerOn) {

    /**
     * Cleared in both subscribe handlers and whenever the repository yields null. If it stayed
     * true, all three guarded methods would stop sending requests.
     */
    private var isRefreshing = false

    fun getExercise(
            exerciseId: String,
            onSuccess: (exercise: Exercise) -> Unit,
            onError: ((error: Throwable) -> Unit)? = null
    ) {
        if (!isRefreshing) {
            isRefreshing = true
            val request = exerciseRepository.getExercise(exerciseId)
            // If the repository returns a null request, nothing is sent, no callback runs and the
            // flag is cleared.
            if (request == null) isRefreshing = false
            request?.let {
                val disposable = execute(request)
                        .subscribe(
                                { request ->
                                    if (request.success) {
                                        onSuccess(request.exercise)
                                    }
                                    // Cleared whether or not success is true. A response with
                                    // success false calls neither callback.
                                    isRefreshing = false
                                },
                                {
                                    onError?.invoke(it)
                                    isRefreshing = false
                                }
                        )
                disposable.addTo(compositeDisposable)
            }
        }
    }

    fun postLog(logExerciseRequest: LogExerciseRequest,
                onSuccess: () -> Unit,
                onError: (error: Throwable) -> Unit = {}
    ) {
        if (!isRefreshing) {
            // This analytics event fires only after the guard passes and before the repository
            // call, so it is recorded even if the repository returns null.
            if (logExerciseRequest.plan) {
                Analytics.customEvent("plan_add_exercise_confirm")
            }
            isRefreshing = true
            val postLog = exerciseRepository.postLog(logExerciseRequest)
            // Without clearing the flag here, a null repository result would leave it set and
            // block every later guarded call.
            if (postLog == null) isRefreshing = false
            postLog?.let {
                val disposable = execute(postLog)
                        .subscribe(
                                { request ->
                                    if (request.success) {
                                        onSuccess()
                                    }
                                    isRefreshing = false
                                },
                                {
                                    onError(it)
                                    isRefreshing = false
                                }
                        )
                disposable.addTo(compositeDisposable)
            }
        }
    }

    fun postLogWithImage(logExerciseRequest: LogExerciseRequest,
                         image: File,
                         onSuccess: () -> Unit,
                         onError: (error: Throwable) -> Unit = {}
    ) {
        val requestFile = RequestBody.create(MediaType.parse("image/*"), image)
        val body = MultipartBody.Part.createFormData("image", image.name, requestFile)
        // Unlike in postLog, this event is recorded before the isRefreshing check, so it fires
        // even when the request is then skipped.
        if (logExerciseRequest.plan) {
            Analytics.customEvent("plan_add_exercise_confirm")
        }
        if (!isRefreshing) {
            isRefreshing = true
            // The log fields travel as a map of separate parts built by dataObjectToPartMap,
            // alongside the image part.
            val postLog = exerciseRepository.postLogWithImage(dataObjectToPartMap(logExerciseRequest), body)
            if (postLog == null) isRefreshing = false
            postLog?.let {
                val disposable = execute(postLog)
                        .subscribe(
                                { request ->
                                    if (request.success) {
                                        // The photo event carries the exercise id and is recorded
                                        // only when the response reports success.
                                        Analytics.customEventWithParameter("log_exercise_photo", logExerciseRequest.exerciseId)
                                        onSuccess()
                                    }
                                    isRefreshing = false
                                },
                                {
                                    onError(it)
                                    isRefreshing = false
                                }
                        )
                disposable.addTo(compositeDisposable)
            }
        }
    }

    fun deleteLog(
            id: String,
            onSuccess: () -> Unit,
            onError: (error: Throwable?) -> Unit = {}
    ) {
        // Does not read or set isRefreshing, so deletes can run alongside other requests and
        // alongside one another.
        val deleteLog = exerciseRepository.deleteLog(id)
        deleteLog?.let {
            val disposable = execute(deleteLog)
                    .subscribe(
                            { request ->
                                if (request.success) {
                                    // When the response includes a profile, it is posted on the
                                    // default EventBus as a ProfileUpdateEvent before onSuccess
                                    // runs.
                                    request.profile?.let { EventBus.getDefault().post(ProfileUpdateEvent(it)) }
                                    onSuccess()
                                } else {
                                    // A response with success false is reported as onError(null),
                                    // which is why this error parameter is nullable.
                                    onError(null)
                                }
                            },
                            {
                                onError(it)
                            }
                    )
            disposable.addTo(compositeDisposable)
        }
    }

    // Turns each JSON field of the object into a multipart body keyed by the field name
    private fun dataObjectToPartMap(dataObject: Any): HashMap<String, RequestBody> {
        val gson = Gson()
        // Serializing to JSON and parsing back gives the object's serialized fields. asJsonObject
        // then requires the result to be a JSON object.
        val jsonElement = gson.fromJson(gson.toJson(dataObject), JsonElement::class.java)
        val jsonObject: JsonObject = jsonElement.asJsonObject

        val partMap = HashMap<String, RequestBody>()
        for (key in jsonObject.keySet()) {
            // Each value's JSON text has its quotes stripped, so a string field "abc" becomes abc
            // while numbers and booleans stay as written. The field name is also passed to
            // MediaType.parse.
            partMap[key] = RequestBody.create(MediaType.parse(key), jsonObject.get(key).toStringWithoutQuotes())
        }

        return partMap
    }

    // Strips the first quote and a trailing quote from the string form
    private fun Any.toStringWithoutQuotes(): String {
        // For example, the JSON string "run" arrives as "run" with quotes and comes back as run,
        // and the number 5 comes back unchanged. Only the first quote and one trailing quote are
        // removed, so any inner quotes stay.
        return with(this.toString().replaceFirst("\"", "")) {
            if (last() == '"') {
                substring(0, lastIndex)
            } else {
                this
            }
        }
    }
}
