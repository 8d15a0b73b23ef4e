/*
 * Shows one feed post with its comment thread, and lets the user add or delete comments, like the
 * post and, if they own it, delete it. onCreate sets up the list, the owner menu and the send
 * button, then asks the presenter for the post and its comments. That result is sent out again as
 * a PostUpdateEvent, and this activity's own EventBus subscriber draws the post header. Posting a
 * comment and liking also send out the updated post the same way, so the header and any other
 * subscriber stay in step. Events for other posts are ignored, and a DeletePostEvent for this post
 * closes the screen.
 */
package br.com.qualerio.progress.presentation.activity.social

import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.data.model.Feed
import br.com.qualerio.progress.data.model.events.DeletePostEvent
import br.com.qualerio.progress.data.model.events.PostUpdateEvent
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.base.setupToolbar
import br.com.qualerio.progress.presentation.base.showKeyboard
import br.com.qualerio.progress.presentation.presenters.FeedPresenter
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.presentation.view.adapter.FeedCommentAdapter
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import br.com.qualerio.progress.util.extensions.enableDisableView
import br.com.qualerio.progress.util.extensions.load

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_feed_comment.*
import kotlinx.android.synthetic.main.activity_feed_comment.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FeedCommentActivity : BaseActivity() {

    /**
     * Read from the intent first, then overwritten with the id of each post that renderPost draws,
     * so later requests and event filters use that id.
     */
    lateinit var postId: String
    lateinit var adapter: FeedCommentAdapter
    private var post: Feed? = null
    @Inject
    lateinit var presenter: FeedPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed_comment)
        WorkoutApplication.component.inject(this)

        // A missing extra leaves postId set to a string instead of an uninitialised lateinit,
        // which later reads would throw on.
        postId = intent.getStringExtra("postId") ?: ""
        val manager = LinearLayoutManager(this)
        // Lays items out from the bottom, so the newest comments at the end of the list are
        // visible first.
        manager.stackFromEnd = true
        recyclerView.layoutManager = manager

        supportActionBar?.title = ""
        // Only the delete action of a comment's menu is handled; any other item id and the
        // position argument are ignored.
        adapter = FeedCommentAdapter(this, postId) { commentPostId, commentId, itemId, position ->
            if (itemId == R.id.action_comment_delete) {
                presenter.deleteComment(commentPostId, commentId, onError = {
                    handleRequestError(it)
                })
            }
        }
        recyclerView.adapter = adapter
        showLoading()
        // Registers before getComments so that the PostUpdateEvent posted from its callback
        // reaches onUpdatePostEvent, which draws the header and sets the toolbar title.
        EventBus.getDefault().register(this)
        presenter.getComments(postId, { loadedPost, comments ->
            post = loadedPost
            // Reveals the post options button only for the post's owner; until this runs it stays
            // hidden because of the later GONE assignment.
            spinnerCommentOptions.visibility = if (loadedPost.owner) View.VISIBLE else View.GONE
            EventBus.getDefault().post(PostUpdateEvent(loadedPost))
            adapter.setListForAdapter(comments.toMutableList())
            container.visibility = View.VISIBLE
            hideLoading()
        })

        val spinnerCommentOptionsPopup = PopupMenu(this, spinnerCommentOptions)
        spinnerCommentOptionsPopup.inflate(R.menu.menu_post)
        spinnerCommentOptionsPopup.setOnMenuItemClickListener { item ->
            when(item.itemId) {
                R.id.action_post_delete -> {
                    SafeMaterialDialog(this)?.show {
                        title(R.string.delete)
                        message(R.string.are_you_shure_delete)
                        positiveButton(R.string.yes) {
                            // Closes the screen once the post is deleted; on failure the dialog's
                            // error goes through handleRequestError.
                            presenter.deletePost(postId, { finish() }, { handleRequestError(it) })
                        }
                        negativeButton {  }
                    }
                }
            }
            // Reports every menu click as handled, whichever item was chosen.
            true
        }

        spinnerCommentOptions.visibility = View.GONE
        spinnerCommentOptions.setOnClickListener {
            spinnerCommentOptionsPopup.show()
        }

        //post comment
        setupComment()

        edtMessage.hint = resources.getString(R.string.type_your_comment)

        //focus comment textbox
        if (intent.getBooleanExtra("autoFocus", false)) {
            focusInput()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Unregisters before the presenter is torn down, so no event can reach a destroyed
        // activity.
        EventBus.getDefault().unregister(this)
        presenter.destroy()
        super.onDestroy()
    }

    private fun setupComment() {
        footerLayout.buttonSendMessageProgress.indeterminateDrawable.setColorFilter(
                ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY
        )
        footerLayout.buttonSendMessage.setOnClickListener {
            val message = footerLayout.edtMessage.text.toString().trim()
            // The text is trimmed first, so a message of only spaces is not sent.
            if (message != ""){
                // The first toggle swaps the send button for the spinner; exactly one of the
                // success or error callbacks toggles it back.
                showHideLoading(footerLayout)
                // Waits 500 ms before sending. The Handler is created on the click's main thread,
                // so runOnUiThread runs its block right away.
                Handler().postDelayed({
                    runOnUiThread {
                        presenter.postComment(postId, message, { post, comment ->
                            container.edtMessage.text.clear()
                            showHideLoading(footerLayout)
                            // Republishes the post returned with the new comment, so the header's
                            // counts are redrawn through onUpdatePostEvent.
                            EventBus.getDefault().post(PostUpdateEvent(post))
                            adapter.addItem(comment)
                        }, {
                            showHideLoading(footerLayout)
                            handleRequestError(it, this, true)
                        })

                    }
                }, 500)
            }
        }
    }

    private fun showHideLoading(footer: View){
        // Chooses the direction from the spinner's current visibility, so calls must come in
        // pairs; an unpaired call leaves the send button and spinner swapped.
        if (footer.findViewById<ProgressBar>(R.id.buttonSendMessageProgress).visibility != View.VISIBLE) {
            footer.findViewById<View>(R.id.buttonSendMessage).visibility = View.INVISIBLE
            footer.findViewById<ProgressBar>(R.id.buttonSendMessageProgress).visibility = View.VISIBLE
            footer.enableDisableView(false)

        } else {
            footer.findViewById<View>(R.id.buttonSendMessage).visibility = View.VISIBLE
            footer.findViewById<ProgressBar>(R.id.buttonSendMessageProgress).visibility = View.GONE
            footer.enableDisableView(true)
        }

    }

    private fun showLoading() {
        feedCommentProgressbar.visibility = View.VISIBLE
        feedCommentProgressbar.animate()
    }

    private fun hideLoading() {
        feedCommentProgressbar.visibility = View.GONE
    }

    /**
     * Fills the header from a post and rebinds its click listeners each time, so repeated
     * PostUpdateEvents replace the old handlers instead of stacking them.
     */
    private fun renderPost(post: Feed) {
        postLayout.visibility = View.VISIBLE
        postId = post.id
        postLayout.commentTxt.text = post.text
        postLayout.nameTxt.text = post.userName
        postLayout.image.load(post.userImage)
        if(!post.image.isNullOrEmpty()) {
            // "log" posts get a full-width, cropped image. Other content is hidden and centred at
            // its own width. In both cases the image is shown, and the shimmer stopped, only when
            // loading succeeds.
            if (post.contentType == "log") {
                postLayout.contentImage.scaleType = ImageView.ScaleType.CENTER_CROP
                postLayout.contentImage.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                postLayout.contentImage.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                postLayout.contentImage.visibility = View.GONE
                postLayout.contentImage.scaleType = ImageView.ScaleType.CENTER
                postLayout.contentImage.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            postLayout.contentImage.load(post.image, onSuccess = {
                postLayout.contentImage.visibility = View.VISIBLE
                feedShimmer.setShimmer(null)
            })
        }else{
            postLayout.contentImage.visibility = View.GONE
        }
        postLayout.timestamp.text  = post.timestamp
        postLayout.likesCountTxt.text = post.likesCount
        postLayout.commentsCountTxt.text = post.commentsCount
        if (post.liked) {
            like()
        } else {
            unlike()
        }
        postLayout.likeContainer.setOnClickListener {
           // On success, paints the like as active and republishes the returned post, which comes
           // back through onUpdatePostEvent and redraws the header.
           presenter.postLike(post.id, { like(); EventBus.getDefault().post(PostUpdateEvent(it)) })
        }
        postLayout.commentContainer.setOnClickListener {
            focusInput()
        }
        postLayout.likesCountTxt.setOnClickListener {
            Router.route(this, "feed/${post.id}/likes")
        }
        postLayout.image.setOnClickListener {
            Router.route(this, "profile/${post.userId}")
        }

        // Scrolls to the bottom after the header changes size, so the latest comments and the
        // input stay in view.
        nestedScrollComment.fullScroll(View.FOCUS_DOWN)
    }

    private fun like() {
        changeLikeColor(ContextCompat.getColor(this, R.color.my_secondary))
    }

    private fun unlike() {
        changeLikeColor(ContextCompat.getColor(this, R.color.white))
    }

    private fun changeLikeColor (color: Int){
        postLayout.likeLabel.setTextColor(color)
        // SRC_ATOP tints only the icon's drawn pixels and leaves its transparent areas as they
        // are.
        postLayout.likeImg.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }

    private fun focusInput () {
        footerLayout.edtMessage.requestFocus()
        // Raises the send button above its siblings so it is not covered while the keyboard opens.
        footerLayout.buttonSendMessage.bringToFront()
        showKeyboard()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdatePostEvent(event: PostUpdateEvent) {
        // Ignores updates for any other post, since every screen subscribed to the bus receives
        // the same event.
        if (event.post.id == postId) {
            renderPost(event.post)
            setupToolbar(title = getString(R.string.post_from, event.post.userName))
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeletePostEvent(event: DeletePostEvent) {
        // Closes this screen when its post is deleted, whether from here or from another
        // subscriber's action.
        if (event.postId == postId) {
            finish()
        }
    }
}
