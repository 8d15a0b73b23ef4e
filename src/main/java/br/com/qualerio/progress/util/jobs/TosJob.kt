/*
 * Records that the user accepted the terms, as a persisted job that needs network and is retried
 * on any exception.
 */
package br.com.qualerio.progress.util.jobs

import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.Tos
import br.com.qualerio.progress.data.model.requests.TosRequest
import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import java.io.IOException

class TosJob(private val tos: Tos) : Job(Params(1).requireNetwork().persist()) {

    @Throws(IOException::class)
    override fun onRun() {
        val apiSimpleService = APIClient.getSimpleService()
        // Only the id and locale of the Tos are sent. A null service skips the call and the job
        // ends as done.
        apiSimpleService?.postAcceptedTos(TosRequest(tos.id, tos.locale))?.execute()
    }

    override fun onAdded() {

    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {

    }

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        return RetryConstraint.RETRY
    }

}
