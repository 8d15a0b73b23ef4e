/*
 * Fetches the terms of service as a Single from the reactive API service, or returns null when
 * that service is unavailable.
 */
package br.com.qualerio.progress.data.repository

import android.content.Context

import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.responses.TosResponse
import br.com.qualerio.progress.di.qualifier.ApplicationContext

import io.reactivex.Single

import javax.inject.Inject

class TosRepository @Inject constructor(@ApplicationContext context: Context):BaseRepository(context) {

    fun getTos(): Single<TosResponse>? {
        return APIClient.getReactiveService()?.getTos()
    }
}
