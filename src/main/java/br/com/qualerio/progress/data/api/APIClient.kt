package br.com.qualerio.progress.data.api

import androidx.annotation.StringRes

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.api.service.APIProtocol
import br.com.qualerio.progress.data.preferences.SettingsPreferences

/**
 * The APIProtocol services. The reactive one serves the Single methods and the simple one the Call
 * methods. All point at the alternate server address when one is set (route
 * debug/set_server_address), else at their own root URL. One service is built per address and kept.
 */
class APIClient {

    companion object {

        private val services = HashMap<String, APIProtocol>()

        @get:JvmName("reactive")
        val reactiveService: APIProtocol
            get() = service(R.string.root_url, false)

        @get:JvmName("simple")
        val simpleService: APIProtocol
            get() = service(R.string.root_url, true)

        fun getReactiveService() = reactiveService

        fun getSimpleService() = simpleService

        fun getDSService() = service(R.string.ds_root_url, false)

        private fun service(@StringRes rootUrl: Int, simple: Boolean): APIProtocol {
            val url = SettingsPreferences.getServerAltAddress()
                .ifEmpty { WorkoutApplication.context.getString(rootUrl) } + "/"
            return synchronized(services) {
                services.getOrPut("$simple $url") {
                    val retrofit = BaseApi().build(url)
                    // BaseApi's call adapter only takes Single, so the simple service drops it
                    // and keeps Retrofit's own adapter for Call.
                    (if (simple) retrofit.newBuilder().apply { callAdapterFactories().clear() }.build() else retrofit)
                        .create(APIProtocol::class.java)
                }
            }
        }
    }
}
