/*
 * Shows the users who liked one post. It reads the post id from the launching intent and shows a
 * shimmer placeholder list. It then asks the injected FeedPresenter for that post's likes. When
 * the callback arrives, it installs a LikesAdapter, hides the placeholder and shows the "no likes
 * yet" text only for an empty result. The presenter is destroyed together with the activity.
 */
package br.com.qualerio.progress.presentation.activity.social

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.setupToolbar
import br.com.qualerio.progress.presentation.presenters.FeedPresenter
import br.com.qualerio.progress.presentation.view.adapter.LikesAdapter

import com.cooltechworks.views.shimmer.ShimmerRecyclerView

import javax.inject.Inject

class LikesActivity : BaseActivity() {

    companion object {
        const val POST_ID = "postId"
    }

    @Inject lateinit var presenter: FeedPresenter

    private var postId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_likes)
        // The presenter must be injected here, before getLikes runs a few lines below, or the
        // lateinit access would throw.
        WorkoutApplication.component.inject(this)
        val bundle = intent.extras
        // If the extra is missing, postId keeps its initial value; a stored null is turned into
        // the empty string by orEmpty.
        if (bundle != null && bundle.containsKey(POST_ID)) postId = bundle.getString(POST_ID).orEmpty()
        val recyclerLikes = findViewById<ShimmerRecyclerView>(R.id.recyclerLikes)
        recyclerLikes.layoutManager = LinearLayoutManager(this)
        recyclerLikes.showShimmerAdapter()
        setupToolbar(R.string.likes)
        // The callback sets the empty-state text visible for zero likes and gone otherwise, then
        // hands the adapter a mutable copy of the list.
        presenter.getLikes(postId, { response ->
            findViewById<TextView>(R.id.noLikesYet).visibility = if (response.likes.isEmpty()) View.VISIBLE else View.GONE
            recyclerLikes.adapter = LikesAdapter(this, response.likes.toMutableList())
            recyclerLikes.hideShimmerAdapter()
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // The presenter is released before super.onDestroy.
        presenter.destroy()
        super.onDestroy()
    }
}
