/*
 * Gives the search screen a list of searchable trainings and a way to report a search term with
 * its tags. The two methods use different APIClient services, and either may return null.
 */
package br.com.qualerio.progress.data.repository

import android.content.Context

import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.requests.SearchTermRequest
import br.com.qualerio.progress.data.model.responses.SearchTrainingsResponse
import br.com.qualerio.progress.di.qualifier.ApplicationContext

import io.reactivex.Single

import javax.inject.Inject

import okhttp3.ResponseBody

import retrofit2.Call

class SearchTrainingRepository @Inject constructor(@ApplicationContext context: Context): BaseRepository(context) {

    fun getTrainingsForSearch(): Single<SearchTrainingsResponse>? {
        return APIClient.getReactiveService()?.getTrainingsForSearch()
    }

    /**
     * This returns a Retrofit Call rather than a Single, so the caller must execute or enqueue it.
     */
    fun postSearchTerm(term: String, selectedTags: List<String>): Call<ResponseBody>? {
        return APIClient.getSimpleService()?.postSearchTerm(SearchTermRequest(term, selectedTags))
    }
}
