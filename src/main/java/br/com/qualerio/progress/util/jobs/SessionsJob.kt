/*
 * Reports the start, completion or quit of a whole workout session to the API as a persisted job
 * that needs network. Jobs share the "sessionsJob" group, so they run one at a time in the order
 * they were added. The same option constants are used by ContentJob, which posts to the content
 * endpoints in the same way. Any exception from the synchronous call makes the queue retry the
 * job.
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

class SessionsJob(
    private val sessionOption: Int,
    private val trainingId: String,
    private val workoutId: String,
    private val time: Long,
    private val duration: Int = 0
) : Job(Params(1).requireNetwork().groupBy("sessionsJob").persist()) {

    private val TAG = "sessions_job"

    @Throws(IOException::class)
    override fun onRun() {
        val apiSimpleService = APIClient.getSimpleService()
        // A null service lets the job finish without sending anything, and nothing is retried.
        if (apiSimpleService != null) {
            val session = WorkoutSession(DateUtils.millisToMySQLDate(time), duration)

            // Any option other than start or complete is treated as a quit
            when (sessionOption) {
                SESSION_COMPLETE -> {
                    Timber.tag(TAG).d("SESSION_COMPLETE: " + DateUtils.millisToMySQLDate(time))
                    apiSimpleService.postSessionComplete(trainingId, workoutId, session).execute()
                }
                SESSION_START -> {
                    Timber.tag(TAG).d("SESSION_START: " + DateUtils.millisToMySQLDate(time))
                    apiSimpleService.postSessionStart(trainingId, workoutId, session).execute()
                }
                else -> {
                    Timber.tag(TAG).d("SESSION_QUIT: " + DateUtils.millisToMySQLDate(time))
                    apiSimpleService.postSessionQuit(trainingId, workoutId, session).execute()
                }
            }
        }
    }

    override fun onAdded() {

    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {

    }

    /**
     * Every throwable is retried until the queue's maximum run count is reached.
     */
    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        return RetryConstraint.RETRY
    }

    /**
     * These values are shared with ContentJob, and their numbers are stored in persisted jobs, so
     * changing them changes how queued jobs are read back.
     */
    companion object {
        const val SESSION_START = 0
        const val SESSION_COMPLETE = 1
        const val SESSION_QUIT = 2
    }
}
