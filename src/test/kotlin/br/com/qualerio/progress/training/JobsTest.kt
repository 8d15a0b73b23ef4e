/*
 * Queues the app's background jobs on a JobManager and checks the backend calls they make. The
 * first test adds one job of each kind, waits until all four paths have been posted, then checks
 * the bodies, the stored sessions and the auth header. The second test shuts the backend down and
 * listens on its port with a raw socket that takes the job's call and then drops it. It restarts
 * the backend on the same port and waits for the retried job's session to arrive.
 */
package br.com.qualerio.progress.training

import backend.Backend
import br.com.qualerio.progress.AppTest
import br.com.qualerio.progress.data.model.RatingModel
import br.com.qualerio.progress.data.model.Tos
import br.com.qualerio.progress.util.jobs.ContentJob
import br.com.qualerio.progress.util.jobs.RatingJob
import br.com.qualerio.progress.util.jobs.SessionsJob
import br.com.qualerio.progress.util.jobs.TosJob
import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.callback.JobManagerCallback
import com.birbit.android.jobqueue.callback.JobManagerCallbackAdapter
import com.birbit.android.jobqueue.config.Configuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket

/** The background jobs, on a job queue built as the screens build theirs. */
class JobsTest : AppTest() {

    /**
     * Lazy, so the manager is built only when a test first uses it, after the test's setup has
     * run.
     */
    private val jobs by lazy { JobManager(Configuration.Builder(RuntimeEnvironment.getApplication()).build()) }

    private fun posted(path: String) = backend.requests.any { it.method == "POST" && it.path == path }

    @Test
    fun eachJobPostsItsCall() {
        val me = login()
        jobs.addJobInBackground(SessionsJob(SessionsJob.SESSION_START, "t-start", "w1", 0L))
        jobs.addJobInBackground(ContentJob(SessionsJob.SESSION_QUIT, "ex-run", "stopwatch", 0L, 300))
        jobs.addJobInBackground(TosJob(Tos("tos-1", "en", "")))
        jobs.addJobInBackground(RatingJob(RatingModel(5, "Great")))
        // Each path comes from its job's arguments: the training id and "w1" for the session
        // start, and the content id and "stopwatch" for the quit.
        val paths = listOf("/training/t-start/w1/session/start", "/content/ex-run/stopwatch/session/quit", "/tos/accept", "/rating")
        // The jobs run in the background in no fixed order, so the test waits until every path has
        // been posted.
        waitFor("the jobs' calls") { paths.all(::posted) }
        assertTrue(backend.requests.single { it.path == "/rating" }.body.contains("\"rating\":5"))
        assertEquals(300, backend.sessions.single { it.kind == "quit" }.duration)
        assertEquals("t-start", backend.sessions.single { it.kind == "start" }.trainingId)
        // Only the text after the last space of Authorization is compared, which is the token
        // without its scheme word.
        assertEquals(me.token, backend.requests.last().authorization?.substringAfterLast(' '))
    }

    @Test
    fun aJobIsRetriedOnceTheBackendIsBack() {
        login()
        // The port is taken from the backend URL, so the socket and the restarted backend both
        // bind to it.
        val port = backend.url.substringAfterLast(':').toInt()
        backend.shutdown()
        var failed = 0
        jobs.addCallback(object : JobManagerCallbackAdapter() {
            override fun onJobRun(job: Job, resultCode: Int) {
                if (resultCode == JobManagerCallback.RESULT_FAIL_WILL_RETRY) failed++
            }
        })
        // a server that takes the job's call and drops it once the backend is back on the port
        val down = ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 10_000 }
        jobs.addJobInBackground(SessionsJob(SessionsJob.SESSION_COMPLETE, "t-start", "w1", 0L, 140))
        val call = down.accept()
        down.close()
        // backend is reassigned, so every later read uses the new instance, and the login is
        // repeated against it.
        backend = Backend.start(port)
        login()
        // Closing the held connection only after the restart makes that run fail, so the job is
        // retried against the running backend.
        call.close()
        // The test waits for both a session on the new backend and at least one run reported as
        // failing with a retry.
        waitFor("the retried call") { backend.sessions.isNotEmpty() && failed > 0 }
        assertEquals(140, backend.sessions.single().duration)
    }
}
