/*
 * Shows the list of weeks with pull-to-refresh and a streak counter, and keeps the list's points
 * current as exercises are added. onViewCreated builds a WeeksPresenter with the adapter, an
 * io-scheduler executor and a main-thread executor, then asks it for weeks on start and on every
 * swipe. setIsRefreshing, setStreak and handleError are the public hooks for updating the screen.
 * AddExerciseEvent posts from EventBus are passed to the presenter only while the view exists, and
 * the presenter is destroyed only when the fragment itself is.
 */
package br.com.qualerio.progress.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.events.AddExerciseEvent
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.ScreenFragment
import br.com.qualerio.progress.presentation.presenters.WeeksPresenter
import br.com.qualerio.progress.presentation.view.adapter.WeeksAdapter
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import com.cooltechworks.views.shimmer.ShimmerRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WeeksFragment : ScreenFragment() {

    /**
     * Assigned in onViewCreated, so any access before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: WeeksPresenter
    lateinit var adapter: WeeksAdapter

    override fun getScreenNameRes() = R.string.week

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        activity?.title = getString(R.string.week)

        return inflater.inflate(R.layout.fragment_weeks, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The spinner is switched on before the first load so the user sees loading at once.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshWeeks).isRefreshing = true

        adapter = WeeksAdapter(this)
        requireView().findViewById<ShimmerRecyclerView>(R.id.recyclerWeeks).run {
            this.adapter = this@WeeksFragment.adapter
            layoutManager = LinearLayoutManager(activity)
        }

        // Placeholder rows until the weeks are loaded
        requireView().findViewById<ShimmerRecyclerView>(R.id.recyclerWeeks).showShimmerAdapter()

        // Work runs on the io scheduler and results come back on the main thread, where the views
        // can be touched.
        presenter = WeeksPresenter(
            this,
            adapter,
            ThreadExecutor(Schedulers.io()),
            PostThreadExecutor(AndroidSchedulers.mainThread())
        )

        // Each swipe starts a new load.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshWeeks).setOnRefreshListener {
            presenter.getWeeks()
        }

        presenter.getWeeks()

        // Registered after the presenter is assigned, so onEvent never reaches an unassigned
        // presenter.
        EventBus.getDefault().register(this)
    }

    /**
     * False stops the spinner and swaps the shimmer placeholders for the real rows; true only
     * starts the spinner and leaves the shimmer alone.
     */
    fun setIsRefreshing(isRefreshing: Boolean) {

        if (!isRefreshing) {
            requireView().findViewById<ShimmerRecyclerView>(R.id.recyclerWeeks).hideShimmerAdapter()
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshWeeks).isRefreshing = isRefreshing
    }

    /**
     * MAIN delivers the event on the main thread, whatever thread posted it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AddExerciseEvent) {
        presenter.changeWeekPoints(event)
    }

    override fun onDestroyView() {
        // onViewCreated registers again when the view is recreated.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    override fun onDestroy() {

        // The presenter lives as long as the fragment, not its view, so it is released here rather
        // than in onDestroyView.
        presenter.destroy()
        super.onDestroy()
    }

    fun setStreak(streak: Int) {
        // requireView throws IllegalStateException if this is called while no view exists.
        requireView().findViewById<TextView>(R.id.textViewWeeksStreak).text = streak.toString()
    }

    /**
     * The throwable is not read. If SafeMaterialDialog returns null, no dialog is shown and only
     * the refresh is stopped.
     */
    fun handleError(it: Throwable?) {
        setIsRefreshing(false)

        SafeMaterialDialog(activity)?.let {
            it.title(R.string.login_chat_unfortunately)
            // Retry restores the placeholders and the spinner before loading again, undoing what
            // the setIsRefreshing(false) call above did.
            it.positiveButton(R.string.action_retry) {
                requireView().findViewById<ShimmerRecyclerView>(R.id.recyclerWeeks).showShimmerAdapter()
                setIsRefreshing(true)
                presenter.getWeeks()
            }
            it.cancelable(true)
            it.show()
        }
    }
}
