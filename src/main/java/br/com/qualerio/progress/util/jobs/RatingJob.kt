/*
 * Sends a user's rating to the API as a persisted job that needs network. Any exception thrown
 * during the send makes the queue run it again.
 */
package br.com.qualerio.progress.util.jobs

import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.RatingModel
import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import java.io.IOException

class RatingJob(private val ratingModel: RatingModel) : Job(Params(1).requireNetwork().persist()) {

    @Throws(IOException::class)
    override fun onRun() {
        val apiSimpleService = APIClient.getSimpleService()
        // When the service is null, the safe calls skip the request and onRun still returns
        // normally, which ends the job without a retry.
        apiSimpleService?.postRating(ratingModel)?.execute()
    }

    override fun onAdded() {

    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {

    }

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        return RetryConstraint.RETRY
    }

}
