/*
 * Stamps each request of a client built with BaseApi's default interceptor with platform, auth
 * token, tracker, app version, locale and time zone headers. The values are read on every call, so
 * a new token or time zone applies to the next request without rebuilding the client.
 */
package br.com.qualerio.progress.data.api.interceptor

import androidx.core.os.ConfigurationCompat
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.preferences.AuthPreferences
import java.util.Calendar
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class GeneralInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        return chain.proceed(createRequest(original))
    }

    private fun createRequest(original: Request): Request {
        return original.newBuilder()
            .apply { addHeaderIfPresent("PLATFORM", "Android") }
            .apply { if (AuthPreferences.authToken != null) addHeaderIfPresent("Authorization", AuthPreferences.authToken!!) }
            .apply { addHeaderIfPresent("Tracker-Installed", AuthPreferences.trackerInstalled) }
            .apply { addHeaderIfPresent("Platform", "Android") }
            .apply { addHeaderIfPresent("App-Version", 105.toString()) }
            .apply {
                // Takes the first of the device's configured locales, written as a BCP 47 tag such
                // as pt-BR.
                addHeaderIfPresent(
                    "Locale",
                    ConfigurationCompat.getLocales(WorkoutApplication.context.resources.configuration)[0].toLanguageTag()
                )
            }
            .apply { addHeaderIfPresent("TZ", Calendar.getInstance().timeZone.id) }
            .build()
    }

    // Adds the header only when both the builder and the value are present.
    private fun Request.Builder?.addHeaderIfPresent(key: String, value: String?) {
        if (value == null) return
        // addHeader appends rather than replaces, so a header the original request already carries
        // is sent with both values.
        this?.addHeader(key, value)
    }
}
