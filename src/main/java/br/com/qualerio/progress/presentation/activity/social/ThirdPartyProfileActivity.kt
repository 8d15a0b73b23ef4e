/*
 * Shows another user's profile: on creation it reads the target id from the launching intent, asks
 * FeedPresenter for that profile, and fills the header, the post feed and the badge list from the
 * callback. One RecyclerView is shared by two tabs; isActivitiesSelected picks which adapter and
 * layout manager it gets, and configureRecycler reapplies that choice on every tab click. Likes
 * and deletions are sent through the presenter from adapter callbacks. The scroll listener that
 * reveals the toolbar title is attached only after posts arrive.
 */
package br.com.qualerio.progress.presentation.activity.social

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.events.PostUpdateEvent
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.base.showLoadingLayout
import br.com.qualerio.progress.presentation.presenters.FeedPresenter
import br.com.qualerio.progress.presentation.view.adapter.FeedAdapter
import br.com.qualerio.progress.presentation.view.adapter.ProfileRewardsAdapter
import br.com.qualerio.progress.util.ZoomImageUtil
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import br.com.qualerio.progress.util.extensions.load

import javax.inject.Inject

import kotlinx.android.synthetic.main.fragment_profile.*

import org.greenrobot.eventbus.EventBus

class ThirdPartyProfileActivity: BaseActivity() {

    @Inject
    lateinit var presenter: FeedPresenter

    lateinit var profileRewardsAdapter: ProfileRewardsAdapter
    lateinit var feedAdapter: FeedAdapter

    /**
     * True means the feed tab is showing and false means the badges tab; configureRecycler reads
     * it to pick the adapter.
     */
    var isActivitiesSelected: Boolean = true
    /**
     * Stays empty when the intent has no PROFILE_USER_ID extra, and the empty id is still passed
     * to getProfileById.
     */
    private var profileId = ""

    companion object {
        /**
         * Intent extra key that callers must use to pass the profile id.
         */
        const val PROFILE_USER_ID = "userid"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fragment_profile)

        WorkoutApplication.component.inject(this)

        val extras = intent.extras
        if (extras != null && extras.containsKey(PROFILE_USER_ID)) {
            profileId = extras.getString(PROFILE_USER_ID) ?: ""
        }

        // initAdapters must run before configureRecycler, because configureRecycler reads
        // feedAdapter.itemCount and assigns the lateinit adapters.
        downloadContent()
        initAdapters()
        configureRecycler()

        buttonActivities.setOnClickListener {
            isActivitiesSelected = true
            configureRecycler()
        }

        buttonAchievements.setOnClickListener {
            isActivitiesSelected = false
            configureRecycler()
        }

        avatarImg.setOnClickListener {
            ZoomImageUtil.zoomImageFromThumb(
                    avatarImg, imageViewEnlarged, null, enlargedImageContainer, masterContainer, this)
        }

        instaTxt.setOnClickListener {
            if (instaTxt.text.isNotEmpty()) {
                Analytics.customEvent("instagram_clicked")

                val instagramUser = instaTxt.text.toString().replace("@", "")
                val uri = Uri.parse("https://www.instagram.com/$instagramUser/")
                val instagram = Intent(Intent.ACTION_VIEW, uri)

                startActivity(instagram)
            }
        }

        setupToolbar()
    }

    private fun configureRecycler() {
        if (isActivitiesSelected) {
            // The empty-state text belongs only to the feed tab, so it is shown only when the feed
            // adapter has no items.
            textEmptyActivities.visibility = if (feedAdapter.itemCount > 0) View.GONE else View.VISIBLE

            configureForActivities()
        } else {
            textEmptyActivities.visibility = View.GONE

            configureForAchievements()
        }
    }

    // Shows the toolbar title only once the profile name has scrolled out of view
    private fun setupToolbarTitleListener() {
        profileScroll.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
            val scrollBounds = Rect()

            profileScroll.getHitRect(scrollBounds)

            // getLocalVisibleRect is true while any part of nameTxt is on screen, so the title
            // stays hidden until the name has scrolled fully away.
            wktToolbarTitle.visibility = if (nameTxt.getLocalVisibleRect(scrollBounds)) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }
        })
    }

    private fun setupToolbar() {
        // Starts as GONE; the title can only reappear after setupToolbarTitleListener has been
        // attached in downloadContent.
        wktToolbarTitle.visibility = View.GONE
        wktToolbarBack.visibility = View.VISIBLE

        wktToolbarBack.setOnClickListener { onBackPressed() }
    }

    private fun initAdapters() {
        // The first lambda handles likes and the second handles post menu actions; only the delete
        // action is acted on.
        feedAdapter = FeedAdapter(this, { feedId ->
            presenter.postLike(feedId, { feed ->
                feedAdapter.updateItem(feed)

                // Broadcasts the updated post so other EventBus subscribers can refresh their copy
                // of it.
                EventBus.getDefault().post(PostUpdateEvent(feed))
            })
        }) { postId, menuItemId, _ ->
            if (menuItemId == R.id.action_post_delete) {
                // SafeMaterialDialog can return null, and in that case no dialog is shown and
                // nothing is deleted.
                SafeMaterialDialog(this)?.let {
                    it.title(R.string.delete)
                    it.message(R.string.are_you_shure_delete)
                    it.positiveButton(R.string.yes) {
                        // Only the error path is handled here; this call passes no success
                        // callback.
                        presenter.deletePost(postId, onError = { error ->
                            handleRequestError(error)
                        })
                    }
                    it.negativeButton {  }
                    it.show()
                }
            }
        }

        profileRewardsAdapter = ProfileRewardsAdapter(this)
    }

    private fun configureForActivities() {
        feedRecyclerView.layoutManager = LinearLayoutManager(this)
        feedRecyclerView.adapter = feedAdapter

        textActivities.setTextColor(ContextCompat.getColorStateList(this, R.color.my_primary_text))
        indicatorActivities.visibility = View.VISIBLE

        textAchievements.setTextColor(ContextCompat.getColorStateList(this, R.color.my_secondary_text))
        indicatorAchievements.visibility = View.INVISIBLE
    }

    private fun configureForAchievements() {
        // Three columns, and each badge takes one span, so badges are laid out three to a row.
        val layoutManager = GridLayoutManager(this, 3)

        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override
            fun getSpanSize(position: Int): Int {
                return 1
            }
        }

        feedRecyclerView.layoutManager = layoutManager
        feedRecyclerView.adapter = profileRewardsAdapter

        textActivities.setTextColor(ContextCompat.getColorStateList(this, R.color.my_secondary_text))
        indicatorActivities.visibility = View.INVISIBLE

        textAchievements.setTextColor(ContextCompat.getColorStateList(this, R.color.my_primary_text))
        indicatorAchievements.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        // Releases the presenter before the activity is torn down, so its callbacks are cut off
        // first.
        presenter.destroy()

        super.onDestroy()
    }

    private fun downloadContent() {
        // Calls showLoadingLayout(true) until the presenter answers through one of the two
        // callbacks below.
        showLoadingLayout(true)

        presenter.getProfileById(
                profileId,
                { badges, posts, profileEntity ->
                    loadingLayout.visibility = View.GONE

                    nameTxt.text = profileEntity.name
                    instaTxt.text = profileEntity.instagram
                    wktToolbarTitle.text = profileEntity.name
                    weekNumberTxt.text = profileEntity.week.toString()

                    avatarImg.load(profileEntity.imageUrl)
                    imageProfileBg.load(profileEntity.coverImageUrl)
                    imageViewEnlarged.load(profileEntity.imageUrl)

                    // Replaces the id from the intent with the one the server returned.
                    profileId = profileEntity.id
                    // A null post list keeps the loading state on, and the adapters stay unfilled.
                    if (posts == null) {
                        showLoadingLayout(true)
                    } else {
                        showLoadingLayout(false)

                        // The empty-state text is set here directly because configureRecycler ran
                        // before any data arrived.
                        textEmptyActivities.visibility = if (posts.size > 0) View.GONE else View.VISIBLE

                        feedAdapter.setListForAdapter(posts.toMutableList())
                        profileRewardsAdapter.setBadgesList(badges)
                        // Attached only once content has loaded, so the toolbar title stays GONE
                        // while loading or after an error.
                        setupToolbarTitleListener()
                    }
                },
                {
                    // On failure the loading layout view is hidden, then showLoadingLayout(true)
                    // is called before the error is passed to handleRequestError.
                    loadingLayout.visibility = View.GONE
                    showLoadingLayout(true)

                    handleRequestError(it, this)
                }
        )
    }
}
