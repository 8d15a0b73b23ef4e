/*
 * Sends alarm settings to the remote API and reads them back, each request passed through the
 * inherited execute before subscribing. The three post methods differ only in endpoint. On success
 * they store the settings returned by the server in SettingsPreferences, and on failure they hand
 * the throwable to the optional onError. getAlarm instead passes its result to the caller. Every
 * subscription joins compositeDisposable, so it is disposed along with the presenter's other work.
 */
package br.com.qualerio.progress.presentation.presenters

import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.api.service.APIProtocol
import br.com.qualerio.progress.data.model.requests.SettingsRequest
import br.com.qualerio.progress.data.preferences.SettingsPreferences
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BasePresenter
import io.reactivex.rxkotlin.addTo
import timber.log.Timber

class AlarmPresenter(subscriberOn: ThreadExecutor, observerOn: PostThreadExecutor) :
    BasePresenter(subscriberOn, observerOn) {

    /**
     * With no onError passed, failures are still consumed by the error lambda, so nothing is
     * thrown, but the caller is never told.
     */
    fun postTracker(body: SettingsRequest, onError: ((t: Throwable) -> Unit)? = null) {
        val service = APIClient.getReactiveService()
        // When getReactiveService returns null, the request is skipped and neither callback runs.
        service?.let {
            val disposable = execute(it.setAlarmsTracker(body))
                .subscribe({ request ->
                    Timber.tag(APIProtocol.TAG).d("Post success")
                    // Persists the response, not the body that was sent, so the local settings
                    // follow what the server returned.
                    SettingsPreferences.updateNotificationSettings(request)
                }, { t ->
                    onError?.invoke(t)
                })
            disposable.addTo(compositeDisposable)
        }
    }

    fun postSedentary(body: SettingsRequest, onError: ((t: Throwable) -> Unit)? = null) {
        val service = APIClient.getReactiveService()
        service?.let {
            val disposable = execute(it.setAlarmsSedentary(body))
                .subscribe({ request ->
                    Timber.tag(APIProtocol.TAG).d("Post success")
                    SettingsPreferences.updateNotificationSettings(request)
                }, { t ->
                    onError?.invoke(t)
                })
            disposable.addTo(compositeDisposable)
        }
    }

    fun postExercise(body: SettingsRequest, onError: ((t: Throwable) -> Unit)? = null) {
        val service = APIClient.getReactiveService()
        service?.let {
            val disposable = execute(it.setAlarmsAlertExercise(body))
                .subscribe({ request ->
                    Timber.tag(APIProtocol.TAG).d("Post success")
                    SettingsPreferences.updateNotificationSettings(request)
                }, { t ->
                    onError?.invoke(t)
                })
            disposable.addTo(compositeDisposable)
        }
    }

    fun getAlarm(onSuccess: (settingsRequest: SettingsRequest) -> Unit, onError: ((t: Throwable) -> Unit)? = null) {
        val service = APIClient.getReactiveService()
        service?.let {
            // Nothing is saved here; storing the fetched settings is left to onSuccess.
            val disposable = execute(it.getAlarms()).subscribe({ request ->
                onSuccess.invoke(request)
            }, { t ->
                onError?.invoke(t)
            })

            disposable.addTo(compositeDisposable)
        }
    }
}
