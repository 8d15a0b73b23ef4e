/*
 * Shows the signed-in user's workout history as a list under a profile header (name, week number,
 * avatar). Loading is handed to a HistoryPresenter that does its work on the RxJava IO scheduler
 * and hands results back on the Android main thread. onViewCreated injects dependencies, starts
 * the first download, sets up tap-to-retry and pull-to-refresh, attaches the adapter and layout
 * manager, reads the stored profile id and subscribes to EventBus. ProfileUpdateEvent then
 * refreshes the header. The EventBus subscription lasts as long as the view, while the injected
 * FeedPresenter is released only when the fragment itself is destroyed.
 */
package br.com.qualerio.progress.presentation.fragments

import androidx.appcompat.app.AppCompatActivity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.model.events.ProfileUpdateEvent
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.activity.main.MainActivity
import br.com.qualerio.progress.presentation.base.ScreenFragment
import br.com.qualerio.progress.presentation.base.userIsUnauthorized
import br.com.qualerio.progress.presentation.presenters.FeedPresenter
import br.com.qualerio.progress.presentation.presenters.HistoryPresenter
import br.com.qualerio.progress.presentation.view.adapter.HistoryAdapter
import br.com.qualerio.progress.util.extensions.load

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HistoryFragment : ScreenFragment()
{

    /**
     * Built in onViewCreated with this fragment. Because it is lateinit, reading it before then
     * throws.
     */
    lateinit var adapter: HistoryAdapter

    @Inject
    lateinit var feedPresenter: FeedPresenter

    /**
     * Taken from AuthPreferences in onViewCreated. It stays null when no profile is stored.
     */
    private var profileId: String? = null

    override fun getScreenNameRes(): Int
    {
        return R.string.week
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // The layout is inflated without a parent, so its root's layout_ attributes get no
        // LayoutParams from the container.
        return inflater.inflate(R.layout.fragment_history, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // Must run before anything reads feedPresenter, since the field is only filled here.
        WorkoutApplication.component.inject(this)

        downloadContent()
        configClickListenerOnContainer()

        setSwipeListener()

        adapter = HistoryAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = this.adapter

        val layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager

        val profile = AuthPreferences.getProfile()
        profileId = profile?.id

        // Registers only after the view exists, because onEvent writes straight into views.
        // onDestroyView undoes this.
        EventBus.getDefault().register(this)
    }

    /**
     * MAIN mode delivers on the UI thread, so the header views can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ProfileUpdateEvent)
    {
        requireView().findViewById<TextView>(R.id.nameTxt).text = event.profile.name
        requireView().findViewById<TextView>(R.id.weekNumberTxt).text = event.profile.week.toString()
        requireView().findViewById<CircleImageView>(R.id.avatarImg).load(event.profile.imageUrl)
    }

    private fun disableSwipe(swipe: SwipeRefreshLayout)
    {
        // Clears the indicator only if a refresh is actually showing.
        if (swipe.isRefreshing)
        {
            swipe.isRefreshing = false
        }
    }

    private fun setSwipeListener()
    {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLog).setOnRefreshListener {
            // A new load is started, and then the indicator is hidden at once instead of when the
            // data arrives.
            downloadContent()
            disableSwipe(requireView().findViewById(R.id.swipeLog))
        }
    }

    /**
     * Unregisters with the view, which onViewCreated registers again when it is recreated.
     */
    override fun onDestroyView()
    {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    override fun onDestroy()
    {
        // Tied to the fragment's lifetime rather than the view's, so it survives view recreation
        // until the fragment is gone.
        feedPresenter.destroy()
        super.onDestroy()
    }

    private fun downloadContent()
    {
        (requireActivity() as AppCompatActivity).userIsUnauthorized()

        // the host is expected to be a MainActivity
        requireActivity() as MainActivity

        // Each call builds a new presenter with this fragment as its view, the IO scheduler for
        // the work and the main thread for delivering results.
        val presenter = HistoryPresenter(
                this,
                ThreadExecutor(Schedulers.io()),
                PostThreadExecutor(AndroidSchedulers.mainThread())
        )

        presenter.getHistory()
    }

    private fun configClickListenerOnContainer()
    {
        // Tapping this container acts as a retry: it hides the empty-state text, shows the
        // progress bar and downloads again.
        val transitionContainer = requireView().findViewById<RelativeLayout>(R.id.transitionContainerHistory)

        transitionContainer.setOnClickListener()
        {
            requireView().findViewById<TextView>(R.id.emptyTextHistory).visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.progressBarHistory).visibility = View.VISIBLE
            downloadContent()
        }
    }


}
