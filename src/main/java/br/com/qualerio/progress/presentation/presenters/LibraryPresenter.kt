/*
 * Wraps the library service calls: the collection list, a single training, a workout by training
 * and workout id, and a random workout of a given duration. Each method passes the relevant field
 * of the response to callbacks supplied by the caller. Because of the let guard, every method does
 * nothing and calls no callback when reactiveService is null. Each subscription is added to the
 * composite disposable.
 */
package br.com.qualerio.progress.presentation.presenters

import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.LibraryCollection
import br.com.qualerio.progress.data.model.Training
import br.com.qualerio.progress.data.model.Workout
import br.com.qualerio.progress.data.model.events.ShowCaseEvent
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BasePresenter
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import org.greenrobot.eventbus.EventBus

class LibraryPresenter(subscriberOn: ThreadExecutor, observerOn: PostThreadExecutor) :
        BasePresenter(subscriberOn, observerOn) {

    fun getLibrary(onSuccess: (List<LibraryCollection>) -> Unit, onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.getLibrary())
                    .subscribe(Consumer {

                        // A ShowCaseEvent(true) is posted to the default EventBus before onSuccess
                        // is called, on every successful load, even when collections is empty.
                        EventBus.getDefault().post(ShowCaseEvent(true))

                        onSuccess(it.collections)
                    }, Consumer {
                        // Errors are printed first and then passed to onError, if one was given.
                        it.printStackTrace()
                        onError?.invoke(it)
                    })
                    .addTo(compositeDisposable)
        }
    }

    /**
     * onSuccess defaults to a no-op, so a caller that needs the start button text can pass only
     * onSuccessWithButtonText; when success is true, both are called, onSuccess first.
     */
    fun getTraining(trainingId: String,
                    onSuccess: ((Training) -> Unit) = {},
                    onSuccessWithButtonText: ((Training, String) -> Unit)? = null,
                    onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.getTraining(trainingId))
                    .subscribe(Consumer {
                        // A response with success false calls neither onSuccess,
                        // onSuccessWithButtonText nor onError.
                        if (it.success) {
                            onSuccess(it.training)
                            onSuccessWithButtonText?.invoke(it.training, it.startButtonText)
                        }
                    }, Consumer {
                        onError?.invoke(it)
                    }).addTo(compositeDisposable)
        }
    }

    fun getWorkout(trainingId: String,
                   workoutId: String, onSuccess: ((Workout) -> Unit), onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.getWorkout(trainingId, workoutId))
                    .subscribe(Consumer {
                        onSuccess(it.workout)
                    }, Consumer {
                        onError?.invoke(it)
                    }).addTo(compositeDisposable)
        }
    }

    /**
     * Makes the same getWorkout request as getWorkout and handles the result the same way; the two
     * methods differ only in name.
     */
    fun getAudioWorkout(trainingId: String,
                   workoutId: String, onSuccess: ((Workout) -> Unit), onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.getWorkout(trainingId, workoutId))
                    .subscribe(Consumer {
                        onSuccess(it.workout)
                    }, Consumer {
                        onError?.invoke(it)
                    }).addTo(compositeDisposable)
        }
    }

    /**
     * duration is passed unchanged to getRandomTraining, and no check on its range is made here.
     */
    fun getRandom(
            duration: Int,
            onSuccess: ((Workout) -> Unit), onError: ((Throwable) -> Unit)? = null) {
        APIClient.reactiveService?.let {
            execute(it.getRandomTraining(duration))
                    .subscribe(Consumer {
                        onSuccess(it.workout)
                    }, Consumer {
                        onError?.invoke(it)
                    }).addTo(compositeDisposable)
        }
    }
}
