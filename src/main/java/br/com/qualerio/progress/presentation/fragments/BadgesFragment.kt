/*
 * Displays the user's profile as a header with rank, level, XP and a progress bar above a
 * three-column grid driven by ProfileRewardsAdapter. onViewCreated sets up the grid and adapter
 * and shows shimmer placeholders. It then builds a ProfilePresenter from this fragment, the
 * adapter, an IO executor and a main-thread executor, and requests the profile. Swipe-to-refresh
 * and the error dialog's retry button both call getProfile on the same presenter again. Because
 * showProfile with real data calls the presenter, the presenter must be assigned before any
 * non-shimmer header is drawn.
 */
package br.com.qualerio.progress.presentation.fragments

import androidx.appcompat.app.AppCompatActivity
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.Profile
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.ScreenFragment
import br.com.qualerio.progress.presentation.base.userIsUnauthorized
import br.com.qualerio.progress.presentation.presenters.ProfilePresenter
import br.com.qualerio.progress.presentation.view.adapter.ProfileRewardsAdapter
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import br.com.qualerio.progress.util.extensions.load
import com.cooltechworks.views.shimmer.ShimmerRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class BadgesFragment : ScreenFragment(){

    //region #Fields

    lateinit var presenter : ProfilePresenter
    lateinit var adapter : ProfileRewardsAdapter

    //endregion

    //region #Override Methods

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity?.title = getString(R.string.me)
        (activity as AppCompatActivity)
            .userIsUnauthorized()
        // With a null parent, the root view's XML layout parameters are not applied.
        return inflater.inflate(R.layout.fragment_my_profile, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(requireView().findViewById<SwipeRefreshLayout>(R.id.swipeProfile)){
            isRefreshing = true
        }

        val layoutManager = GridLayoutManager(activity, 3)
        requireView().findViewById<ShimmerRecyclerView>(R.id.recyclerProfile).layoutManager = layoutManager

        adapter = ProfileRewardsAdapter(activity as Activity)
        requireView().findViewById<ShimmerRecyclerView>(R.id.recyclerProfile).adapter = adapter

        // This is safe before the presenter exists, since the shimmer path of showProfile never
        // touches the presenter.
        showShimmer()

        // Every position takes one of the three columns, so each row holds exactly three rewards.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return 1
            }
        }

        // The lambda reads presenter only when a swipe happens, so assigning the lateinit field
        // just below is early enough.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeProfile)
            .setOnRefreshListener { presenter.getProfile() }

        presenter = ProfilePresenter(
            this,
            adapter,
            ThreadExecutor(Schedulers.io()),
            PostThreadExecutor(AndroidSchedulers.mainThread())
        )
        presenter.getProfile()
    }

    override fun getScreenNameRes(): Int {
        return R.string.me
    }

    //endregion

    //region #Public Methods

    private fun showShimmer() {
        requireView().findViewById<ShimmerRecyclerView>(R.id.recyclerProfile)
            .showShimmerAdapter()

        showProfile(null, true)
    }

    /**
     * False hides the shimmer and stops the spinner, while true only starts the spinner;
     * placeholders are shown separately by showShimmer.
     */
    fun setIsRefreshing(isRefreshing: Boolean) {
        if (!isRefreshing){
            requireView().findViewById<ShimmerRecyclerView>(R.id.recyclerProfile)
                .hideShimmerAdapter()
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeProfile).isRefreshing = isRefreshing
    }

    fun showProfile(profile: Profile?, showShimmer: Boolean) {
        // Clearing the header first keeps the shimmer and real header from stacking across
        // repeated calls.
        val header = requireView().findViewById<ViewGroup>(R.id.headerProfile).apply { removeAllViews() }

        if(showShimmer) {
            layoutInflater.inflate(R.layout.header_my_profile_shimmer, header)
        } else {
            // The view is inflated detached and added to the header only after all its fields are
            // filled.
            val view = layoutInflater.inflate(R.layout.header_my_profile, header, false)
            val rank = profile?.rank
            // The rank is title-cased, for example "GOLD" becomes "G" plus "old", giving "Gold".
            val capitalLetter = rank?.substring(0, 1)?.toUpperCase()
            val letters = rank?.substring(1)?.toLowerCase()
            val stringRank = "$capitalLetter$letters"

            view.findViewById<TextView>(R.id.textViewProfileRank).text = stringRank
            view.findViewById<TextView>(R.id.textViewProfileLevel).text = profile?.level.toString()
            view.findViewById<TextView>(R.id.textViewAtualXP).text = profile?.xp.toString()
            view.findViewById<TextView>(R.id.textViewGoalXP).text = profile?.nextLevelXp.toString()
            view.findViewById<TextView>(R.id.textViewProfileLevel).text = profile?.level.toString()
            // The force unwrap throws if the profile or its progress is null, and otherwise lets
            // the compiler treat profile as non-null below.
            presenter.setupBarCharts(
                view.findViewById<ProgressBar>(R.id.progressBarProfile),
                profile?.nextLevelProgress!!,
                1500,
            )
            // Plain profile.imageUrl compiles because the earlier force unwrap smart-casts profile
            // to non-null.
            view.findViewById<ImageView>(R.id.imageViewProfile).load(profile.imageUrl, R.drawable.egg)
            header.addView(view)
        }
    }

    override fun onDestroy() {
        // The presenter is released before the fragment's own teardown runs.
        presenter.destroy()
        super.onDestroy()
    }

    fun handleRequestError(error: Throwable?) {
        // The safe call means nothing is shown if the dialog helper yields null.
        SafeMaterialDialog(activity)?.apply {
            title(R.string.error)
            message(R.string.login_chat_unfortunately)
            // Retry repeats the initial loading sequence: placeholders, spinner, then a fresh
            // profile request.
            positiveButton(R.string.action_retry) {
                showShimmer()
                setIsRefreshing(true)
                presenter.getProfile()
            }
            show()
        }
    }
}
