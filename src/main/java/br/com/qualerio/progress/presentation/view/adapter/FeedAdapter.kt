/*
 * Shows a list of feed posts in a RecyclerView, binding each Feed to a row with its text, images,
 * counts, like state and navigation on click. The adapter keeps one shared feedList, which
 * setListForAdapter replaces, updateItem edits and deletion removes from. Each row's view holder
 * is registered with the default EventBus only while attached to the window. While registered, it
 * re-renders itself when a matching post is updated and asks the adapter to drop the row when that
 * post is deleted.
 */
package br.com.qualerio.progress.presentation.view.adapter

import android.content.Context
import android.graphics.PorterDuff
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.Feed
import br.com.qualerio.progress.data.model.events.DeletePostEvent
import br.com.qualerio.progress.data.model.events.PostUpdateEvent
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.extensions.load
import br.com.qualerio.progress.util.extensions.extractHtml
import com.facebook.shimmer.Shimmer
import com.facebook.shimmer.ShimmerFrameLayout
import com.squareup.picasso.Picasso
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * onLike receives the post id; onOptionsClick, when given, receives the post id, the chosen menu
 * item id and the row position captured at bind time.
 */
class FeedAdapter(
    private val activity: AppCompatActivity,
    var onLike: (String) -> Unit,
    private val onOptionsClick: ((String, Int, Int) -> Unit)? = null
) :
    RecyclerView.Adapter<FeedAdapter.FeedViewHolder>() {

    val layoutInflater: LayoutInflater =
        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * setListForAdapter keeps the caller's list by reference, so later removals here also change
     * that list.
     */
    var feedList: MutableList<Feed> = arrayListOf()

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): FeedViewHolder {
        return FeedViewHolder(layoutInflater.inflate(R.layout.item_feed, viewGroup, false))
    }

    override fun onBindViewHolder(viewHolder: FeedViewHolder, position: Int) {
        val feed: Feed = feedList[position]

        viewHolder.render(feed)
        // A fresh menu is built on every bind, so its listener always carries the feed and
        // position of the current bind.
        val popupMenu = PopupMenu(activity, viewHolder.spinnerOptions)
        popupMenu.inflate(R.menu.menu_post)

        popupMenu.setOnMenuItemClickListener {
            // The captured position stays current after a deletion because removeItem rebinds
            // every row from the removed one to the end.
            onOptionsClick?.invoke(feed.id, it.itemId, position)
            true
        }
        viewHolder.spinnerOptions.setOnClickListener { popupMenu.show() }
    }


    override fun onViewAttachedToWindow(holder: FeedViewHolder) {
        // A holder only hears post events while its row is attached, so rows scrolled off screen
        // ignore them.
        EventBus.getDefault().register(holder)
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: FeedViewHolder) {
        EventBus.getDefault().unregister(holder)
        super.onViewDetachedFromWindow(holder)
    }

    override fun getItemCount(): Int {
        return feedList.size
    }

    fun setListForAdapter(list: MutableList<Feed>) {
        feedList = list
        notifyDataSetChanged()
        Timber.d("entrou no adapter list = " + feedList.size)
    }

    fun updateItem(item: Feed) {
        val position = feedList.indexOfFirst { feed ->
            feed.id == item.id
        }
        // A post that is no longer in the list, such as one a refresh dropped, has no row to update.
        if (position == -1) return
        // Replacing the stored entry makes any later rebind of this row show the new data.
        feedList[position] = item
        notifyItemChanged(position)
    }

    inner class FeedViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        var contentImage: ImageView = itemView.findViewById(R.id.contentImage)
        var profileImage: ImageView = itemView.findViewById(R.id.image)

        var shimmer: ShimmerFrameLayout = itemView.findViewById(R.id.feedShimmer)

        var timestamp: TextView = itemView.findViewById(R.id.timestamp)
        var name: TextView = itemView.findViewById(R.id.nameTxt)
        var comment: TextView = itemView.findViewById(R.id.commentTxt)

        var spinnerOptions: View = itemView.findViewById(R.id.spinnerCommentOptions)

        var likesCount: TextView = itemView.findViewById(R.id.line1)
        var likeContainer: LinearLayout = itemView.findViewById(R.id.likeContainer)
        var likeLabel: TextView = itemView.findViewById(R.id.likeLabel)
        var likeImage: ImageView = itemView.findViewById(R.id.likeImg)

        var commentsCount: TextView = itemView.findViewById(R.id.commentsCountTxt)
        var commentContainer: LinearLayout = itemView.findViewById(R.id.commentContainer)

        var headerLayout: View = itemView.findViewById(R.id.layoutHeaderFeed)

        /**
         * Set by render and compared against incoming events; it stays empty until the first
         * render.
         */
        var postId: String = ""

        private fun like() {
            changeLikeColor(ContextCompat.getColor(activity, R.color.my_secondary))
        }

        private fun unlike() {
            changeLikeColor(ContextCompat.getColor(activity, R.color.white))
        }

        private fun changeLikeColor(color: Int) {
            likeLabel.setTextColor(color)
            // SRC_ATOP tints the icon with the color while keeping the icon's own transparency.
            likeImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }

        fun render(feed: Feed) {
            postId = feed.id
            comment.text = feed.text.extractHtml()
            // Without a movement method, links in the extracted HTML would not respond to taps.
            comment.movementMethod = LinkMovementMethod.getInstance()

            name.text = feed.userName

            // Holders are recycled, so a row that hid the image for an earlier post must be made
            // visible again.
            contentImage.visibility = View.VISIBLE

            if (feed.image.isNullOrEmpty()) {
                contentImage.visibility = View.GONE
                // A load this row started for the post it showed before must not land on this one.
                Picasso.with(activity).cancelRequest(contentImage)
            } else {
                val builder: Shimmer.AlphaHighlightBuilder = Shimmer.AlphaHighlightBuilder()
                    .setAutoStart(true)
                    .setBaseAlpha(0.5f)
                // The shimmer runs on the image's frame while it loads; the success callback below
                // clears it.
                shimmer.setShimmer(builder.build())

                // "log" posts show the image full width and cropped; any other type keeps it
                // hidden until the load succeeds, then shows it centered at its own size.
                if (feed.contentType == "log") {
                    contentImage.scaleType = ImageView.ScaleType.CENTER_CROP
                    contentImage.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    contentImage.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                } else {
                    contentImage.visibility = View.GONE
                    contentImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    contentImage.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    contentImage.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }


                Timber.tag("SHIMAO").d("load")

                // The else branch guarantees the image is neither null nor empty here.
                contentImage.load(
                    url = feed.image!!,
                    placeholderId = R.drawable.ic_noun_photo_placeholder,
                    onSuccess = {
                        contentImage.visibility = View.VISIBLE
                        shimmer.setShimmer(null)
                        Timber.tag("SHIMAO").d("terminou")
                    }
                )
            }

            profileImage.load(
                url = feed.userImage,
                placeholderId = R.drawable.ic_profile_placeholder
            )

            timestamp.text = feed.timestamp
            likesCount.text = feed.likesCount
            commentsCount.text = feed.commentsCount

            // Both branches set a color, so a recycled row never keeps the previous post's like
            // state.
            if (feed.liked) like() else unlike()

            // Listeners are set again on every render so they act on this feed's ids, not a
            // recycled row's.
            likeContainer.setOnClickListener { onLike.invoke(feed.id) }

            commentContainer.setOnClickListener {
                Router.route(activity, "feed/" + feed.id + "/comment")
            }

            commentsCount.setOnClickListener {
                Router.route(activity, "feed/" + feed.id + "/comments")
            }

            likesCount.setOnClickListener {
                Router.route(activity, "feed/" + feed.id + "/likes")
            }

            profileImage.setOnClickListener {
                Router.route(activity, "profile/" + feed.userId)
            }

            // The options menu is only reachable on posts the user owns.
            spinnerOptions.visibility = if (feed.owner) View.VISIBLE else View.GONE
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onPostUpdateEvent(event: PostUpdateEvent) {
            // Every attached holder receives every event, so each one filters by its own post id.
            if (event.post.id == postId) {
                // Only the views change here; feedList keeps the older copy, so a later rebind of
                // this row shows the data from before the event.
                render(event.post)
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onPostDeleteEvent(event: DeletePostEvent) {
            if (event.postId == postId) {
                deletePost(postId)
            }
        }

    }

    private fun deletePost(postId: String) {
        // When no post has this id, the -1 becomes null and nothing is removed.
        val position = feedList.indexOfLast { post ->
            post.id == postId
        }.takeIf { it != -1 }

        position?.run { removeItem(position) }
    }


    private fun removeItem(position: Int) {
        try {
            feedList.removeAt(position)
            notifyItemRemoved(position)
            // Later rows shift up, so they are rebound with their new positions. For example,
            // removing position 2 from five items leaves itemCount 4, and the range (2, 2) rebinds
            // rows 2 and 3.
            notifyItemRangeChanged(position, itemCount - position)
        } catch (e: IndexOutOfBoundsException) {
            // A position that is out of range only logs its message, and the list and views are
            // left unchanged.
            Timber.tag("FeedAdapter").d(e.message)
        }
    }
}
