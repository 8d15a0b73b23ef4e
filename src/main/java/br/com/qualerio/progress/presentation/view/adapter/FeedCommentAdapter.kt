/*
 * Shows the comments of one post in a RecyclerView, binding the author, time, text and avatar for
 * each row. Each row offers an options popup whose clicks go back to the caller through
 * onOptionsClick with the post id, comment id, menu item id and position. Deletion arrives as a
 * DeleteCommentEvent on the default EventBus. Each holder is registered only while its view is
 * attached, finds the comment by id in the shared list and removes that row. The list is replaced
 * whole by setListForAdapter or extended by addItem, and each call is followed by the matching
 * change notification.
 */
package br.com.qualerio.progress.presentation.view.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.PostComment
import br.com.qualerio.progress.data.model.events.DeleteCommentEvent
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.extensions.load
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class FeedCommentAdapter //called by menu de postcomment
    (
    internal val activity: Activity,
    internal val postId: String,
    internal val onOptionsClick: ((String, String, Int, Int) -> Unit)? = null
) :
    RecyclerView.Adapter<FeedCommentAdapter.FeedCommentViewHolder>() {

    // setListForAdapter stores the caller's list object itself, so addItem and deletions change
    // that same list.
    private var list: MutableList<PostComment> = ArrayList()
    private val layoutInflater: LayoutInflater =
        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    fun setListForAdapter(list: MutableList<PostComment>) {
        this.list = list
        notifyDataSetChanged()
    }

    fun addItem(item: PostComment) {
        list.add(item)
        // The new item is appended, so its index after the add is size minus one.
        notifyItemInserted(list.size - 1)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): FeedCommentViewHolder {
        val view = layoutInflater.inflate(R.layout.item_feed_comment, viewGroup, false)
        return FeedCommentViewHolder(view)
    }

    @SuppressLint("DefaultLocale")
    override fun onBindViewHolder(holder: FeedCommentViewHolder, position: Int) {
        holder.render(list[position], position)
    }

    // Registering on attach and unregistering on detach means only holders of rows currently in
    // the window receive delete events.
    override fun onViewAttachedToWindow(holder: FeedCommentViewHolder) {
        EventBus.getDefault().register(holder)
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: FeedCommentViewHolder) {
        EventBus.getDefault().unregister(holder)
        super.onViewDetachedFromWindow(holder)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    // Example: with 5 items, removing index 1 leaves itemCount 4, so the range change covers 3
    // rows from index 1. These are the rows that moved up, and rebinding them refreshes the
    // position captured in each menu listener. An out-of-range index is only logged at debug
    // level, and the list stays unchanged.
    private fun deletePostComment(commentPosition: Int) {
        try {
            this.list.removeAt(commentPosition)
            notifyItemRemoved(commentPosition)
            notifyItemRangeChanged(commentPosition, itemCount - commentPosition)
        } catch (e: IndexOutOfBoundsException) {
            Timber.tag("FeedCommentAdapter").d(e)
        }

    }

    inner class FeedCommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val userImage: ImageView = itemView.findViewById(R.id.userImage)
        val userName: TextView = itemView.findViewById(R.id.userName)
        val timestamp: TextView = itemView.findViewById(R.id.timestamp)
        val headerComment: View = itemView.findViewById(R.id.layoutHeaderComment)
        val spinnerOptions: View = itemView.findViewById(R.id.spinnerCommentOptions)
        val text: TextView = itemView.findViewById(R.id.text)

        /**
         * Reassigned on every bind, and read when a menu item is clicked, so the callback reports
         * the comment currently bound to this holder.
         */
        var commentId: String = ""
        var pos: Int = -1

        fun render(postComment: PostComment, position: Int) {

            commentId = postComment.id
            pos = position
            userName.text = postComment.userName
            timestamp.text = postComment.timestamp
            text.text = postComment.text
            // Comments the user cannot delete get no options button, so their menu can never be
            // opened.
            spinnerOptions.visibility = if (postComment.canDelete) VISIBLE else GONE


            // A new popup is built on each bind, and its listener captures the position from that
            // bind.
            val menu = PopupMenu(activity, spinnerOptions)
            menu.inflate(R.menu.menu_comment)
            menu.setOnMenuItemClickListener {
                onOptionsClick?.invoke(
                    postId, commentId, it.itemId, position
                )
                true
            }

            spinnerOptions.setOnClickListener { menu.show() }


            userImage.load(postComment.userImage)
            userImage.setOnClickListener {
                Router.route(
                    activity,
                    "profile/" + postComment.userId
                )
            }
        }

        /**
         * Delivered on the main thread, so the list change and the adapter notifications run where
         * RecyclerView expects them.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onPostDeleteEvent(event: DeleteCommentEvent) {
            var pos = -1
            // Scans the whole list and keeps the last matching index. When several holders are
            // registered, the first one to handle the event removes the comment. The others then
            // find no match, and pos stays -1.
            list.forEachIndexed { index, postComment ->
                if (postComment.id == event.commentId) {
                    pos = index
                }
            }
            if (pos != -1) {
                deletePostComment(pos)
            }
        }
    }
}
