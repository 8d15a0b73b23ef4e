/*
 * Loads the weeks list from the reactive API service into a WeeksAdapter and keeps single week
 * rows in step with exercise events. getWeeks uses isRefreshing so that requests never overlap. It
 * passes successful results to handleData, which replaces the adapter list and clears the
 * fragment's refresh state, and it forwards stream errors to the fragment. changeWeekPoints
 * changes a matching Week in place and redraws only that row.
 */
package br.com.qualerio.progress.presentation.presenters

import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.Week
import br.com.qualerio.progress.data.model.events.AddExerciseEvent
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BasePresenter
import br.com.qualerio.progress.presentation.fragments.WeeksFragment
import br.com.qualerio.progress.presentation.view.adapter.WeeksAdapter
import io.reactivex.rxkotlin.addTo

class WeeksPresenter(
    var fragment: WeeksFragment,
    var adapter: WeeksAdapter,
    subscriberOn: ThreadExecutor,
    observerOn: PostThreadExecutor
) : BasePresenter(subscriberOn, observerOn) {

    /**
     * Set while a getWeeks request is in flight, so repeated calls during that time are ignored.
     */
    private var isRefreshing = false

    fun getWeeks() {
        if (!isRefreshing) {
            isRefreshing = true
            val getDisposable = execute(
                APIClient.getReactiveService()?.getWeeks()!!
            )
                .subscribe(
                    { request ->
                        if (request.success) {
                            // A response with success false leaves the adapter list unchanged.
                            handleData(request.weeks)
                        }
                        // The flag is cleared on both the success and the error path, so a later
                        // call can start a new request.
                        isRefreshing = false
                    },
                    {
                        fragment.handleError(it)
                        isRefreshing = false
                    })
            getDisposable.addTo(compositeDisposable)
        }
    }

    fun handleData(weeks: List<Week>) {
        adapter.weeksList = weeks
        fragment.setIsRefreshing(false)
    }

    fun changeWeekPoints(event: AddExerciseEvent) {
        // Only the first week whose id matches the event's week id is updated. Because
        // forEachIndexed is inline, the return exits changeWeekPoints itself and not just the
        // lambda.
        adapter.weeksList.forEachIndexed { index, week ->
            if (week.id == event.chatWeekRequest.week?.id) {
                week.points = event.chatWeekRequest.week?.points!!
                week.imageUrl = event.chatWeekRequest.week?.imageUrl!!
                adapter.notifyItemChanged(index)
                return
            }
        }
    }
}
