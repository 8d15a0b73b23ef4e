/*
 * Builds the Retrofit instances behind the app's APIs: an OkHttp client with one header
 * interceptor, Gson conversion, and the call adapter that stores returned profiles and maps
 * errors. Subclasses such as ChatApi pass their own address and interceptor.
 */
package br.com.qualerio.progress.data.api

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.api.interceptor.GeneralInterceptor
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

open class BaseApi {

    fun build(url: String? = baseUrl, interceptor: Interceptor? = GeneralInterceptor()): Retrofit {
        val okNet = OkHttpClient.Builder()
            .addInterceptor(interceptor!!)
            .build()
        return Retrofit.Builder()
            .baseUrl(url!!)
            .client(okNet)
            .addCallAdapterFactory(ApiErrorHandlingCallAdapterFactory.create())
            .addConverterFactory(defaultConverterFactory())
            .build()
    }

    private fun defaultConverterFactory(): GsonConverterFactory {
        return GsonConverterFactory.create(GsonBuilder().create())
    }

    companion object {
        /**
         * Read once, when the companion is first used, so the application context must be set by
         * then; Retrofit requires base URLs to end with a slash.
         */
        val baseUrl = WorkoutApplication.context.resources.getString(R.string.root_url) + "/"
    }
}
