/*
 * Reads workout and step data that other apps recorded through the Fitness API and sends it to the
 * app's API. The `points` extension flattens a read into one list of data points, and every
 * success listener here builds on it. GoogleFitSendSubscribe and GoogleFitSendAction share one
 * AtomicReference. The subscribe side stores the read in it and completes, and the action then
 * reads it and posts it, so the action must run after that completion. The query listeners turn a
 * read into a GoogleFitExerciseRequest. The step listeners sum the steps, post them on the io
 * scheduler and log failures.
 */
package br.com.qualerio.progress.util

import android.content.Context

import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.GoogleFitExerciseItem
import br.com.qualerio.progress.data.model.Steps
import br.com.qualerio.progress.data.model.requests.GoogleFitExerciseRequest
import br.com.qualerio.progress.data.preferences.SettingsPreferences

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import timber.log.Timber

/**
 * Chains every bucket's data sets into a single list, in bucket order; a response with no buckets
 * gives an empty list.
 */
private val DataReadResponse.points: List<DataPoint>
    get() = buckets.flatMap { it.dataSets }.flatMap { it.dataPoints }

/**
 * Reads the activities other apps recorded since startTime into ref, then completes.
 */
class GoogleFitSendSubscribe(
    private val context: Context,
    private val startTime: Long,
    private val ref: AtomicReference<GoogleFitExerciseRequest?>
) : CompletableOnSubscribe {
    /**
     * onComplete comes only after ref.set, so anything chained after this Completable finds the
     * read in ref.
     */
    override fun subscribe(emitter: CompletableEmitter) {
        GoogleFitManager.queryAnotherAppsData(context, startTime, {
            ref.set(it)
            emitter.onComplete()
        }, GoogleFitSendError(emitter))
    }
}

/**
 * Sends the activities read into ref; once the API takes them, the next read starts from now.
 */
class GoogleFitSendAction(private val ref: AtomicReference<GoogleFitExerciseRequest?>) : Action {
    override fun run() {
        // With nothing stored (no read has succeeded yet), nothing is sent and the saved date
        // stays as it was.
        val request = ref.get() ?: return
        // execute() blocks the calling thread, and isSuccessful holds only for a 2xx answer, so
        // any other status leaves the saved date unchanged; an exception from execute() leaves
        // run().
        if (APIClient.simpleService.sendGoogleFitImportedExercises(request).execute().isSuccessful) {
            SettingsPreferences.updateGFitDate(System.currentTimeMillis())
        }
    }
}

/**
 * Turns each activity summary of the read into an exercise with its start and end.
 */
class QueryAnotherAppsSuccessListener(
    private val responseList: MutableList<GoogleFitExerciseRequest>,
    private val onSuccess: (GoogleFitExerciseRequest) -> Unit
) : OnSuccessListener<DataReadResponse> {
    override fun onSuccess(response: DataReadResponse) {
        // Each point gives one item: its activity field as a name, and its start and end in the
        // API's date form; an empty read still gives a request, with no items.
        val request = GoogleFitExerciseRequest(response.points.map {
            GoogleFitExerciseItem(
                it.getValue(Field.FIELD_ACTIVITY).asActivity(),
                DateUtils.millisToMySQLDate(it.getStartTime(TimeUnit.MILLISECONDS)),
                DateUtils.millisToMySQLDate(it.getEndTime(TimeUnit.MILLISECONDS))
            )
        })
        // The request is added before the callback runs, so the callback already sees it in
        // responseList.
        responseList.add(request)
        onSuccess(request)
    }
}

/**
 * With a null onError, a failed read is dropped without a trace.
 */
class QueryAnotherAppsFailureListener(private val onError: ((Exception) -> Unit)?) : OnFailureListener {
    override fun onFailure(e: Exception) {
        onError?.invoke(e)
    }
}

/**
 * Posts the steps of the read, summed, off the main thread.
 */
object ReadAndPostStepsSuccessListener : OnSuccessListener<DataReadResponse> {
    override fun onSuccess(response: DataReadResponse) {
        // An empty read posts Steps(0).
        val steps = Steps(response.points.sumOf { it.getValue(Field.FIELD_STEPS).asInt() })
        // Only an exception thrown by execute() reaches the error callback and is logged; an HTTP
        // error answer completes normally.
        Completable.fromAction { APIClient.simpleService.postSteps(steps).execute() }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { Timber.tag(GoogleFitManager.TAG).e(it) })
    }
}

/**
 * Shares GoogleFitManager's tag, so both step listeners log under one name.
 */
object ReadAndPostStepsFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        Timber.tag(GoogleFitManager.TAG).e(e, "There was a problem reading the steps.")
    }
}
