/*
 * Resolves a Firebase Dynamic Link, either from the activity's launch intent or from a given URL
 * string, and reports the result through a DynamicLinkCallback. A Firebase completion, a Firebase
 * failure and a main-thread timeout all race on the shared timeoutFlag: the first to set it acts
 * and the rest return. For a successful link, the query (or a Base64 p parameter holding a nested
 * query) is split into parameters. A /dynamic_link link with a callback parameter has that value
 * decoded and sent to the partner API, and the returned metadata goes to Router before
 * afterLinkHandle. Callers start with fetchDynamicLink or getDynamicLinkFromUrl; the private
 * methods are steps of those two.
 */
package br.com.valsatro.app.util.DynamicLinkManager

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.api.service.APIProtocol
import br.com.qualerio.progress.presentation.router.Router
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.gson.JsonObject
import java.net.URLDecoder
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class DynamicLinkManager @Inject constructor() {

    private val TAG_DL = "DynamicLinkManager"

    /**
     * Main-looper handler that holds the pending timeout runnable, so
     * removeCallbacksAndMessages(null) on it cancels that timeout.
     */
    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * getAndSet(true) returns false only for the first caller and nothing here resets it, so only
     * one guarded path on this instance reaches the callback.
     */
    private val timeoutFlag = AtomicBoolean(false)

    /**
     * Retrofit service for the partner lookup; it is nullable, and every use of it is a safe call.
     */
    private val dynamicLinkAPI: APIProtocol? =
        APIClient.getSimpleService()


    /**
     * Reads the link from the activity's intent and gives Firebase 10000 ms before the timeout
     * reports no link.
     */
    fun fetchDynamicLink(activity: AppCompatActivity, dynamicLinkCallback: DynamicLinkCallback) {
        Timber.tag("PARTNERFLUXO").d(">>start")
        try {
            FirebaseDynamicLinks.getInstance()
                .getDynamicLink(activity.intent)
                .addOnCompleteListener(object : OnCompleteListener<PendingDynamicLinkData?> {
                    override fun onComplete(task: Task<PendingDynamicLinkData?>) {
                        Timber.tag("PARTNERFLUXO").d(">>success")
                        // Get deep link from result (may be null if no link is found)
                        try {
                            // getAndSet both checks and claims the outcome in one atomic step, and
                            // a finishing activity gets no callback.
                            if (timeoutFlag.getAndSet(true) || activity.isFinishing)
                                return
                            handleDynamicLinkTaskResult(
                                task,
                                activity,
                                dynamicLinkCallback
                            )
                        } catch (e: Exception) {
                            onFetchLinkError(e, dynamicLinkCallback)
                        }
                    }
                })
                .addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        Timber.tag("PARTNERFLUXO").d(">>erro")
                        try {
                            if (timeoutFlag.getAndSet(true) || activity.isFinishing)
                                return
                            // A failed Firebase lookup is treated the same as having no link.
                            dynamicLinkCallback.whenThereIsNoLink()
                        } catch (e: Exception) {
                            onFetchLinkError(e, dynamicLinkCallback)
                        }
                    }
                })
        } catch (e: Exception) {
            onFetchLinkError(e, dynamicLinkCallback)
        }

        // If a completion claims the flag first, it cancels this runnable; otherwise, when the
        // runnable fires, the flag decides whether it reports no link or returns.
        timeoutHandler.postDelayed(object : Runnable {
            override fun run() {
                if (timeoutFlag.getAndSet(true) || activity.isFinishing)
                    return
                Analytics.customEvent("dynamicTimeoutError")
                Timber.tag("PARTNERFLUXO").d(">>timeout")
                dynamicLinkCallback.whenThereIsNoLink()
            }
        }, 10000)

    }

    /**
     * Shared catch path: it logs, sends an analytics event, cancels the pending timeout and
     * reports no link, without checking timeoutFlag.
     */
    private fun onFetchLinkError(e: Exception, dynamicLinkCallback: DynamicLinkCallback) {

        Timber.tag("PARTNERFLUXO").d(">>pegou a exception => " + e.message);
        Analytics.customEvent("dynamicException")

        timeoutHandler.removeCallbacksAndMessages(null)
        dynamicLinkCallback.whenThereIsNoLink()
    }

    /**
     * Works like fetchDynamicLink, but for an explicit URL and with a 3000 ms timeout.
     */
    fun getDynamicLinkFromUrl(
        url: String,
        activity: AppCompatActivity,
        dynamicLinkCallback: DynamicLinkCallback
    ) {
        try {
            if (url.isNotEmpty()) {
                FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(Uri.parse(url))
                    .addOnCompleteListener(object : OnCompleteListener<PendingDynamicLinkData?> {
                        override fun onComplete(task: Task<PendingDynamicLinkData?>) {
                            try {
                                if (timeoutFlag.getAndSet(true) || activity.isFinishing)
                                    return
                                handleDynamicLinkTaskResult(
                                    task,
                                    activity,
                                    dynamicLinkCallback
                                )
                            } catch (e: Exception) {
                                onFetchLinkError(e, dynamicLinkCallback)
                            }

                        }
                    })
                    .addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(e: Exception) {
                            try {
                                if (timeoutFlag.getAndSet(true) || activity.isFinishing)
                                    return
                                dynamicLinkCallback.whenThereIsNoLink()
                            } catch (e: Exception) {
                                onFetchLinkError(e, dynamicLinkCallback)
                            }
                        }
                    })
            } else if (!timeoutFlag.getAndSet(true))
                dynamicLinkCallback.whenThereIsNoLink()
        } catch (e: Exception) {
            onFetchLinkError(e, dynamicLinkCallback)
        }

        timeoutHandler.postDelayed(object : Runnable {
            override fun run() {
                if (timeoutFlag.getAndSet(true) || activity.isFinishing)
                    return
                Analytics.customEvent("dynamicTimeoutError")
                dynamicLinkCallback.whenThereIsNoLink()
            }
        }, 3000)

    }

    /**
     * Runs only after the flag was claimed, and cancels the timeout first, so the partner API call
     * below has no timeout from this class.
     */
    private fun handleDynamicLinkTaskResult(
        task: Task<PendingDynamicLinkData?>,
        activity: AppCompatActivity,
        dynamicLinkCallback: DynamicLinkCallback
    ) {
        timeoutHandler.removeCallbacksAndMessages(null)

        // Task.getResult throws on a failed task, and the caller's catch sends that to
        // onFetchLinkError; a successful task without a link gives null here.
        val deepLink: Uri? =
            task.getResult()?.getLink()
        if (task.isSuccessful && deepLink != null) {
            Timber.tag("PARTNERFLUXO").d(">>task foi sucesso")
            val dynamicParams = getEncodedParams(deepLink)
            // This value is only logged.
            val emailLink = activity.intent?.data.toString()
            Timber.tag(TAG_DL).d(deepLink.toString())
            Timber.tag("EMAILFLUXO").d(">>emailLink = $emailLink");
            // For example, a deep link whose path contains /dynamic_link and whose parameters
            // include callback=abc calls handleDynamicPartner with abc; any other link reports no
            // link.
            if (deepLink.toString().contains("/dynamic_link") &&
                dynamicParams.containsKey("callback")
            ) {
                Timber.tag("PARTNERFLUXO").d(">>acionou partner")
                handleDynamicPartner(dynamicParams["callback"], activity, dynamicLinkCallback)
            } else {
                Timber.tag("PARTNERFLUXO").d(">>nao acionou nenhum caso")
                dynamicLinkCallback.whenThereIsNoLink()
            }
        } else {
            Timber.tag("PARTNERFLUXO").d(">>task foi erro")
            dynamicLinkCallback.whenThereIsNoLink()
        }
    }

    private fun handleDynamicPartner(
        encodedUrl: String?,
        activity: AppCompatActivity,
        dynamicLinkCallback: DynamicLinkCallback
    ) {
        if (encodedUrl != null) {
            try {
                // getQueryParameter has already percent-decoded this value, so this decodes it a
                // second time; a malformed escape throws and reaches the catch below.
                val url: String = URLDecoder.decode(encodedUrl, "UTF-8")

                val call: Call<PartnersResponse>? = dynamicLinkAPI?.getFromPartnerURL(url)
                call?.enqueue(object : Callback<PartnersResponse> {
                    override fun onResponse(
                        call: Call<PartnersResponse>,
                        response: Response<PartnersResponse>
                    ) {
                        // Every HTTP response reaches onResponse, error statuses included; a
                        // missing body becomes an empty JsonObject, so the route then receives {}
                        // as its metadata.
                        val metadata = response.body()?.metadata ?: JsonObject()
                        val dataBundle = Bundle()
                        dataBundle.putString("LOGIN_PARTNERS_METADATA", metadata.toString())
                        Router.route(activity, "login_chat", dataBundle)
                        dynamicLinkCallback.afterLinkHandle()
                    }

                    // A network or conversion failure falls back to reporting no link.
                    override fun onFailure(call: Call<PartnersResponse>, t: Throwable) {
                        dynamicLinkCallback.whenThereIsNoLink()
                    }
                })
            } catch (exception: Exception) {
                dynamicLinkCallback.whenThereIsNoLink()
            }
        } else {
            dynamicLinkCallback.whenThereIsNoLink()
        }
    }

    /**
     * When the link has p, the parameters come only from p, Base64-decoded and appended to a fixed
     * base URL, and the link's own other parameters are ignored. For example, p decoding to
     * x?callback=abc gives {callback=abc}. A decode failure gives an empty map, which the caller
     * treats as no link.
     */
    private fun getEncodedParams(url: Uri): Map<String, String?> {
        var dynamicParams: Map<String, String?> = mapOf()
        val p = url.getQueryParameter("p")
        if (p != null) {
            try {
                val decodedBytes: ByteArray = Base64.decode(p, Base64.DEFAULT)
                // The decoded bytes are read with the platform default charset.
                val subURL = "https://valsatro.com/" + String(decodedBytes, Charset.defaultCharset())
                val newUrl = Uri.parse(subURL)
                dynamicParams = splitQuery(newUrl)
            } catch (e: Exception) {
                dynamicParams = mapOf()
            }
        } else {
            dynamicParams = splitQuery(url)
        }
        return dynamicParams
    }

    /**
     * Entries keep the query's order; a repeated name keeps only its first value, and a null value
     * is stored as an empty string.
     */
    private fun splitQuery(url: Uri): Map<String, String?> {
        val query_pairs: MutableMap<String, String?> = LinkedHashMap()
        url.queryParameterNames.forEach {
            query_pairs[it] = url.getQueryParameter(it) ?: ""
        }
        return query_pairs
    }

}
