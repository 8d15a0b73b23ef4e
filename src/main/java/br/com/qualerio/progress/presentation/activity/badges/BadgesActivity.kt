/*
 * Shows a profile's rewards as a three-column grid with pull-to-refresh. onCreate reads the
 * profile id from the intent, turns on the refresh spinner and a shimmer placeholder, then asks
 * the presenter for badges. The presenter's callback fills the adapter and clears both loading
 * indicators through setIsRefreshing. A swipe repeats the shimmer-and-fetch cycle, and onDestroy
 * releases the presenter.
 */
package br.com.qualerio.progress.presentation.activity.badges

import android.os.Bundle
import android.view.MenuItem
import androidx.recyclerview.widget.GridLayoutManager
import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.setupToolbar
import br.com.qualerio.progress.presentation.presenters.FeedPresenter
import br.com.qualerio.progress.presentation.view.adapter.ProfileRewardsAdapter
import kotlinx.android.synthetic.main.activity_badges.*
import javax.inject.Inject

class BadgesActivity : BaseActivity() {
    @Inject lateinit var presenter: FeedPresenter
    lateinit var profileId: String
    lateinit var adapter: ProfileRewardsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_badges)
        // Injection must come before getBadges below, because that call uses the lateinit
        // presenter.
        WorkoutApplication.component.inject(this)

        // If the extra is missing, the empty string is still passed to the presenter as the
        // profile id.
        profileId = intent.getStringExtra("profileId") ?: ""

        // SWIPE REFRESH
        swipeBadge.isRefreshing = true

        val gridLayoutManager = GridLayoutManager(this, 3)
        recyclerBadge.layoutManager = gridLayoutManager
        adapter = ProfileRewardsAdapter(this)
        recyclerBadge.adapter = adapter
        showShimmer()

        // RECYCLER VIEW
        gridLayoutManager.spanSizeLookup =
            object : GridLayoutManager.SpanSizeLookup() {
                // Each item takes one of the three spans, so every row holds exactly three badges.
                override fun getSpanSize(position: Int): Int {
                    return 1
                }
            }

        getBadges()

        swipeBadge.setOnRefreshListener {
            showShimmer()
            getBadges()
        }

        setupToolbar(R.string.my_rewards)
    }

    /**
     * The result arrives through the lambda, which replaces the adapter's list and then ends the
     * loading state.
     */
    private fun getBadges() {
        presenter.getBadges(profileId, { badges ->
            adapter.setBadgesList(badges)
            setIsRefreshing(false)
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The shimmer is only hidden when refreshing stops, and showShimmer turns it back on.
     */
    private fun setIsRefreshing(isRefreshing: Boolean) {
        if (!isRefreshing) recyclerBadge.hideShimmerAdapter()
        swipeBadge.isRefreshing = isRefreshing
    }

    private fun showShimmer() {
        recyclerBadge.showShimmerAdapter()
    }

    override fun onDestroy() {
        // The presenter is released before the activity's own teardown.
        presenter.destroy()
        super.onDestroy()
    }
}
