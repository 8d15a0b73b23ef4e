/*
 * Adds the chat service's fixed headers to each outgoing request before passing it down the chain:
 * a JSON content type, a token Authorization value and an app name. All three values are non-null
 * constants on a builder from newBuilder, so addHeaderIfPresent never skips one here.
 */
package br.com.qualerio.progress.data.api.interceptor

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class ChatInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        return chain.proceed(createRequest(original))
    }

    private fun createRequest(original: Request): Request {
        return original.newBuilder()
            .apply { addHeaderIfPresent("Content-Type", "application/json") }
            .apply { addHeaderIfPresent("Authorization", "Token YOUR_CHAT_API_TOKEN") }
            .apply { addHeaderIfPresent("app-name", "YOUR_APP_NAME") }
            .build()
    }

    // Adds the header only when both the builder and the value are present.
    private fun Request.Builder?.addHeaderIfPresent(key: String, value: String?) {
        if (value == null) return
        this?.addHeader(key, value)
    }
}
