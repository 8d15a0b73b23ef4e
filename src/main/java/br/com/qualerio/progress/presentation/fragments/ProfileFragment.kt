/*
 * Shows a profile screen whose header is filled from ProfileUpdateEvent and whose single
 * RecyclerView switches between a linear post feed and a three-column badge grid. onViewCreated
 * injects the presenter, registers with EventBus, requests the profile, builds both adapters and
 * then sets up the list. The getProfile success callback fills both adapters. isActivitiesSelected
 * is the state that the two tab buttons set and configureRecycler reads. Likes and deletes on
 * posts go through the presenter, and each liked post is posted again as a PostUpdateEvent.
 */
package br.com.qualerio.progress.presentation.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.events.PostUpdateEvent
import br.com.qualerio.progress.data.model.events.ProfileUpdateEvent
import br.com.qualerio.progress.presentation.base.ScreenFragment
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.base.showLoadingLayout
import br.com.qualerio.progress.presentation.presenters.FeedPresenter
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.presentation.view.adapter.FeedAdapter
import br.com.qualerio.progress.presentation.view.adapter.ProfileRewardsAdapter
import br.com.qualerio.progress.util.ZoomImageUtil
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import br.com.qualerio.progress.util.extensions.load
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_profile.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProfileFragment : ScreenFragment() {

    override fun getScreenNameRes() = R.string.week

    @Inject
    lateinit var presenter: FeedPresenter

    lateinit var feedAdapter: FeedAdapter

    lateinit var profileRewardsAdapter: ProfileRewardsAdapter

    var profileId: String? = null

    /**
     * Kept across recreation under the "PHOTO" key: onSaveInstanceState writes it and onCreateView
     * reads it back.
     */
    private var pathPhotoManager: String? = null

    /**
     * True selects the post feed and false the badge grid; configureRecycler reads it on every tab
     * click.
     */
    var isActivitiesSelected = true

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("PHOTO", pathPhotoManager)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // On first creation the bundle is null, so pathPhotoManager keeps its null default.
        if (savedInstanceState != null) {
            pathPhotoManager = savedInstanceState.getString("PHOTO")
        }
        return inflater.inflate(R.layout.fragment_profile, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Injection must come before downloadContent and initAdapters use presenter; the lateinit
        // property throws if it is read before it is set.
        WorkoutApplication.component.inject(this)

        // The loading layout stays up until the getProfile success callback hides it.
        activity.showLoadingLayout(true)
        // onEvent fills the header from the GET /profile answer, so the fragment listens before it asks.
        EventBus.getDefault().register(this)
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
            ZoomImageUtil.zoomImageFromThumb(avatarImg, imageViewEnlarged,
                    container = enlargedImageContainer, masterContainer = masterContainer, activity = activity!!)
        }

        wktToolbarTitle.text = resources.getString(R.string.profile)
        wktToolbarOptionText.text = resources.getString(R.string.edit)
        wktToolbarOptionText.visibility = View.VISIBLE
        wktToolbarOptionText.setOnClickListener {
            Router.route(activity, "edit_profile")
        }

        instaTxt.setOnClickListener {
            if (instaTxt.text.isNotEmpty()) {
                Analytics.customEvent("instagram_clicked")
                val canonUrl = "https://www.instagram.com/${instaTxt.text.toString().replace("@", "")}/"
                val instagram = Intent(Intent.ACTION_VIEW, Uri.parse(canonUrl))
                startActivity(instagram)
            }
        }
    }

    /**
     * Both tabs share one RecyclerView, so each switch replaces its layout manager and its
     * adapter. The empty-list text shows only on the feed tab when the feed has no items.
     */
    private fun configureRecycler() {
        if (isActivitiesSelected) {
            textEmptyActivities.visibility = if (feedAdapter.itemCount <= 0) View.VISIBLE else View.GONE
            configureForActivities()
        } else {
            textEmptyActivities.visibility = View.GONE
            configureForAchievements()
        }
    }

    private fun initAdapters() {
        // The first lambda handles a like: postLike's callback hands back the updated post, which
        // replaces the adapter item and is posted on EventBus. In the second lambda only
        // action_post_delete does anything; other action ids are ignored.
        feedAdapter = FeedAdapter(appCompatActivity, { it ->
            presenter.postLike(it, {
                feedAdapter.updateItem(it)
                EventBus.getDefault().post(PostUpdateEvent(it))
            })
        }) { uid, actionId, _ ->

            if (actionId == R.id.action_post_delete) {
                val dialog = SafeMaterialDialog(activity)
                // Nothing is shown when SafeMaterialDialog returns null.
                dialog?.let {
                    it.title(R.string.delete)
                    it.message(R.string.are_you_shure_delete)
                    it.positiveButton(R.string.yes) {
                        // Only the error path is handled here: the error goes to
                        // handleRequestError on the activity.
                        presenter.deletePost(uid, onError = { t ->
                            activity.handleRequestError(t)
                        })
                    }
                    it.negativeButton {
                    }
                    it.show()
                }
            }
        }
        profileRewardsAdapter = ProfileRewardsAdapter(activity as Activity)
    }

    private fun configureForActivities() {
        textActivities.setTextColor(activity?.let { ContextCompat.getColorStateList(it, R.color.my_primary_text) })
        indicatorActivities.visibility = View.VISIBLE

        textAchievements.setTextColor(activity?.let { ContextCompat.getColorStateList(it, R.color.my_secondary_text) })
        indicatorAchievements.visibility = View.INVISIBLE

        feedRecyclerView.apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = feedAdapter
        }
    }

    private fun configureForAchievements() {
        textActivities.setTextColor(activity?.let { ContextCompat.getColorStateList(it, R.color.my_secondary_text) })
        indicatorActivities.visibility = View.INVISIBLE

        textAchievements.setTextColor(activity?.let { ContextCompat.getColorStateList(it, R.color.my_primary_text) })
        indicatorAchievements.visibility = View.VISIBLE

        // Each badge takes one of three spans, so seven badges fill rows of 3, 3 and 1.
        val layoutManager = GridLayoutManager(activity, 3)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return 1
            }
        }

        feedRecyclerView.apply {
            this.layoutManager = layoutManager
            adapter = profileRewardsAdapter
        }
    }

    override fun onDestroyView() {
        // onEvent writes to the views, so events stop with them; onViewCreated registers again.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The presenter is released with the fragment rather than with its view, so it outlives
        // view recreation.
        presenter.destroy()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ProfileUpdateEvent) {
        // The header is rewritten on each event, and profileId holds the id from the latest one.
        imageProfileBg.load(event.profile.coverImageUrl)
        nameTxt.text = event.profile.name
        instaTxt.text = event.profile.instagram
        weekNumberTxt.text = event.profile.week.toString()
        avatarImg.load(event.profile.imageUrl)
        imageViewEnlarged.load(event.profile.imageUrl)
        profileId = event.profile.id
    }

    private fun downloadContent() {
        presenter.getProfile({ badges, posts ->
            activity.showLoadingLayout(false)
            // A null post list keeps the loading layout up and leaves both adapters unchanged.
            // Otherwise the empty text follows the post count: zero posts shows it.
            if (posts == null) {
                activity.showLoadingLayout(true)
            } else {
                textEmptyActivities.visibility = if (posts.size > 0) View.GONE else View.VISIBLE
                feedAdapter.setListForAdapter(posts.toMutableList())
                profileRewardsAdapter.setBadgesList(badges)
            }
        }) { error ->
            activity.showLoadingLayout(true)
            activity?.let { it.handleRequestError(error, appCompatActivity) }
        }
    }
}
