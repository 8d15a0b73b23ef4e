/*
 * Reports the start, completion or quit of a workout content item to the API as a background job
 * that needs network and is persisted. Jobs share the "contentJob" group, so the queue runs them
 * one at a time in the order they were added. The event type is chosen by the SessionsJob
 * constants. Any exception from the synchronous call makes the queue run the job again.
 */
package br.com.qualerio.progress.util.jobs

import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.WorkoutSession
import br.com.qualerio.progress.util.DateUtils
import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import java.io.IOException
import timber.log.Timber

class ContentJob(
    private val sessionOption: Int,
    private val trainingId: String,
    private val workoutId: String,
    private val time: Long,
    private val duration: Int = 0
) : Job(Params(1).requireNetwork().groupBy("contentJob").persist()) {

    private val TAG = "content_job"

    @Throws(IOException::class)
    override fun onRun() {
        // If no service is returned, onRun ends normally and the queue counts the job as done, so
        // nothing is sent and no retry happens.
        val apiSimpleService = APIClient.getSimpleService()
        if (apiSimpleService != null) {
            // The same timestamp and duration go to every branch; duration defaults to 0, as for a
            // start event that has no length yet.
            val session = WorkoutSession(DateUtils.millisToMySQLDate(time), duration)

            // Any option other than start or complete is treated as a quit
            when (sessionOption) {
                // SessionsJob.SESSION_COMPLETE is 1 and SESSION_START is 0, so SESSION_QUIT (2)
                // and any other value post a quit.
                SessionsJob.SESSION_COMPLETE -> {
                    Timber.tag(TAG).d("SESSION_COMPLETE: " + DateUtils.millisToMySQLDate(time))
                    apiSimpleService.postContentComplete(trainingId, workoutId, session).execute()
                }
                SessionsJob.SESSION_START -> {
                    Timber.tag(TAG).d("SESSION_START: " + DateUtils.millisToMySQLDate(time))
                    apiSimpleService.postContentStart(trainingId, workoutId, session).execute()
                }
                else -> {
                    Timber.tag(TAG).d("SESSION_QUIT: " + DateUtils.millisToMySQLDate(time))
                    apiSimpleService.postContentQuit(trainingId, workoutId, session).execute()
                }
            }
        }
    }

    override fun onAdded() {

    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {

    }

    /**
     * Every throwable is retried, and the queue's run-count limit is the only bound.
     */
    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        return RetryConstraint.RETRY
    }

}
