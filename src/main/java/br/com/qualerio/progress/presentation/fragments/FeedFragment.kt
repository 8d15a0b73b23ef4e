/*
 * Displays a feed of posts in a pull-to-refresh list, with like and delete actions on each post.
 * The presenter is injected in onViewCreated and fetches the feed, and FeedAdapter renders the
 * result. The adapter's like and delete callbacks go back through the presenter. A full-screen
 * loading layout from the activity covers the list while a download runs and whenever the feed is
 * empty.
 */
package br.com.qualerio.progress.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.model.events.PostUpdateEvent
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.base.ScreenFragment
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.base.showLoadingLayout
import br.com.qualerio.progress.presentation.presenters.FeedPresenter
import br.com.qualerio.progress.presentation.view.adapter.FeedAdapter
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog

import javax.inject.Inject

import org.greenrobot.eventbus.EventBus

class FeedFragment : ScreenFragment() {

    @Inject
    lateinit var presenter: FeedPresenter
    /**
     * Assigned in onViewCreated, and the feed callbacks in downloadContent replace its items.
     */
    lateinit var adapter: FeedAdapter
    /**
     * Holds the stored profile's id, read once in onViewCreated. It stays null when
     * AuthPreferences returns no profile.
     */
    var profileId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_feed, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Injection must run before anything below, because downloadContent and the adapter
        // callbacks read the lateinit presenter.
        WorkoutApplication.component.inject(this)

        downloadContent()

        setSwipeListener()

        adapter = FeedAdapter(
            appCompatActivity,
            onLike = { postId ->
                presenter.postLike(postId, { post ->
                    adapter.updateItem(post)
                    // Broadcasts the liked post on the default EventBus so other subscribers can
                    // refresh their copy of it.
                    EventBus.getDefault().post(PostUpdateEvent(post))
                })
            },
            onOptionsClick = { postId, menuId, _ ->
                if (menuId == R.id.action_post_delete) {
                    // The confirmation dialog appears only when SafeMaterialDialog returns
                    // non-null. The delete request is sent only from its positive button, and any
                    // request error goes to handleRequestError.
                    SafeMaterialDialog(activity)?.let {
                        it.title(R.string.delete)
                        it.message(R.string.are_you_shure_delete)
                        it.positiveButton(R.string.yes) {
                            presenter.deletePost(postId) { err ->
                                activity.handleRequestError(err)
                            }
                        }
                        it.negativeButton { }
                        it.show()
                    }
                }
            }
        )

        requireView().findViewById<RecyclerView>(R.id.feedRecyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.feedRecyclerView).layoutManager = LinearLayoutManager(activity)

        //Saves profile id to be used
        profileId = AuthPreferences.getProfile()?.id

        view.findViewById<TextView>(R.id.wktToolbarTitle).text = activity?.resources?.getString(R.string.feed)
    }

    override fun onDestroy() {
        // Releases the presenter before the base class tears the fragment down.
        presenter.destroy()
        super.onDestroy()
    }

    private fun disableSwipe(swipe: SwipeRefreshLayout) {
        // Only writes the flag when the spinner is actually showing.
        if (swipe.isRefreshing) {
            swipe.isRefreshing = false
        }
    }

    private fun setSwipeListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeFeed).setOnRefreshListener {
            downloadContent()
            // The refresh spinner is cleared straight after the download is started, so progress
            // is then shown by the loading layout that downloadContent turns on.
            disableSwipe(requireView().findViewById<SwipeRefreshLayout>(R.id.swipeFeed))
        }
    }

    private fun downloadContent() {
        activity.showLoadingLayout(true)
        presenter.getFeed(onSuccess = { feeds ->
            if (feeds.isNotEmpty()) {
                adapter.setListForAdapter(feeds.toMutableList())
                activity.showLoadingLayout(false)
            } else {
                activity.showLoadingLayout(true, activity?.getString(R.string.it_couldnt_find_any_item))
            }
        }, onError = { reason ->
            // retries the download from the error dialog
            activity.handleRequestError(reason, onRetry = { downloadContent() })
        })
    }

    override fun getScreenNameRes(): Int = R.string.week
}
