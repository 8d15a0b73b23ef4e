/*
 * Loads the history for a HistoryFragment and updates that fragment's views and adapter directly,
 * instead of going through callbacks. A successful response either shows an empty-state message or
 * hides the loading container, and then gives the logs to the adapter. A failed request goes
 * through handleRequestError and shows a fallback message. The subscription is added to the
 * composite disposable.
 */
package br.com.qualerio.progress.presentation.presenters

import androidx.appcompat.app.AppCompatActivity
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.BasePresenter
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.fragments.HistoryFragment
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

class HistoryPresenter(
    val fragment: HistoryFragment, subscriberOn: ThreadExecutor, observerOn: PostThreadExecutor
) : BasePresenter(subscriberOn, observerOn) {

    fun getHistory() {

        val disposable = execute(APIClient.reactiveService!!.getHistory())
            .subscribe(Consumer {
                // A response with success false, or one that arrives after the fragment is no
                // longer added, is ignored, so the adapter keeps its old list.
                if (it.success && fragment.isAdded) {

                    // An empty list replaces the progress bar with the empty-text message and
                    // leaves the container visible; a non-empty list hides the whole transition
                    // container instead.
                    if (it.logs.isEmpty()) {
                        fragment.view?.findViewById<TextView>(R.id.emptyTextHistory)?.visibility = TextView.VISIBLE
                        fragment.view?.findViewById<ProgressBar>(R.id.progressBarHistory)?.visibility = ProgressBar.GONE
                        fragment.view?.findViewById<TextView>(R.id.emptyTextHistory)?.text = "It couldn't find any item !"
                    } else {
                        fragment.view?.findViewById<RelativeLayout>(R.id.transitionContainerHistory)?.visibility = RelativeLayout.GONE
                    }

                    // The adapter gets the logs in both cases, including an empty list, and
                    // notifyDataSetChanged redraws every row.
                    fragment.adapter.setListForAdapter(it.logs)
                    fragment.adapter.notifyDataSetChanged()
                }
            }, Consumer {

                // The UI is touched only while the fragment still has an activity.
                if (fragment.appCompatActivity != null) {
                    (fragment.activity as AppCompatActivity).handleRequestError(it, fragment.appCompatActivity)
                    // These lines follow the empty-result branch, but they show an error text in
                    // place of the empty-list text.
                    fragment.view?.findViewById<TextView>(R.id.emptyTextHistory)?.visibility = TextView.VISIBLE
                    fragment.view?.findViewById<ProgressBar>(R.id.progressBarHistory)?.visibility = ProgressBar.GONE
                    fragment.view?.findViewById<TextView>(R.id.emptyTextHistory)?.text = "Something unexpected happened."
                }

                // The stack trace is printed whether or not the fragment still has an activity.
                it.printStackTrace()
            })

        disposable
            .addTo(compositeDisposable)
    }
}
