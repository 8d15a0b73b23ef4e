/*
 * Runs a chat screen that registers the user with the presenter and then polls the presenter for
 * messages newer than the adapter's last item id. The presenter answers through the ChatView
 * callbacks, which fill or extend the list, switch between the loading, chat and error states, and
 * enable or disable the input. Only premium users register and poll; others just get the input
 * enabled. A null poolingDisposable means "not polling", and compositeDisposable holds both the
 * polling and the click subscriptions, so clearing it stops everything at once.
 */
package br.com.qualerio.progress.presentation.chat

import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.analytics.Analytics
import br.com.qualerio.progress.data.model.Profile
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.presentation.base.BaseFragment
import br.com.qualerio.progress.presentation.model.ErrorViewModel

import com.jakewharton.rxbinding2.view.clicks

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlinx.android.synthetic.main.fragment_chat.*

class ChatFragment : BaseFragment(), ChatView {
    @Inject
    lateinit var presenter: ChatPresenter

    // Non-null only while an interval subscription is live, so calling resumePooling again never
    // starts a second interval.
    private var poolingDisposable: Disposable? = null
    var profile: Profile? = AuthPreferences.profile
    private var chatAdapter = ChatAdapter()
    // Built once, when the fragment is constructed, from the profile read at that moment; every
    // registration (on resume, on show, on retry) reuses this same request.
    private var registerUserRequest = RegisterUserRequest(
            profile?.name,
            profile?.id,
            WorkoutApplication.context.resources.getString(R.string.workout),
            WorkoutApplication.context.resources.getString(R.string.app_blob) + profile?.id + 5,
            WorkoutApplication.language
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.customEvent("Nutritional Chat Viewed")

        // Must run before onResume, which calls the injected presenter.
        DaggerChatComponent
                .builder()
                .applicationComponent(WorkoutApplication.component)
                .chatModule(ChatModule(this, this.context!!))
                .build()
                .inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        loadViews()
    }

    override fun onResume() {
        super.onResume()
        // Non-premium users never register or poll, so the loading container is hidden and input
        // is enabled straight away.
        if (AuthPreferences.isPremium) {
            presenter.registerUser(registerUserRequest)
            resumePooling()
        } else {
            hideLoadingChat()
            enableEditText(true, false)
        }
    }

    override fun resumePooling() {
        // Observable.interval emits its first tick only after the full 6 seconds and runs on
        // RxJava's computation scheduler by default, so getMessages is called off the main thread.
        if (poolingDisposable == null) {
            // Polls for new messages every 6 seconds
            poolingDisposable = Observable
                    .interval(6000L, TimeUnit.MILLISECONDS)
                    .subscribe { presenter.getMessages(chatAdapter.lastItemId) }
            // Adding it here means clearing compositeDisposable also disposes the polling.
            compositeDisposable.add(poolingDisposable!!)
        }
    }

    private fun stopPooling() {
        // A no-op when not polling; resetting the field to null lets a later resumePooling start a
        // fresh interval.
        poolingDisposable?.apply {
            dispose()
            poolingDisposable = null
        }
    }

    override fun onPause() {
        stopPooling()
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Hiding tears down the presenter, the polling and every subscription in
        // compositeDisposable. Showing again sets the views and their clicks up anew, registers
        // the user and polls again.
        if (hidden) {
            presenter.destroy()
            stopPooling()
            compositeDisposable.clear()
        } else {
            loadViews()
            presenter.registerUser(registerUserRequest)
            resumePooling()
        }
        super.onHiddenChanged(hidden)
    }

    //region Private
    private fun loadViews() {
        activity?.setTitle(R.string.trainer_chat)
        // Each loadViews call returns to the loading state, which lasts until setMessages or
        // hideLoadingChat swaps in the list.
        loadingChatContainer.visibility = View.VISIBLE
        chatRecycler.visibility = View.GONE
        sendMessageProgressBar.indeterminateDrawable.setColorFilter(ContextCompat.getColor(this.context!!, R.color.white), PorterDuff.Mode.SRC_IN)
        imageEmptyView.setImageResource(R.drawable.wkt_bot_chat)
        enableEditText(true, true)
        layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false).apply {
            isSmoothScrollbarEnabled = true
            // stackFromEnd anchors the content to the bottom, so the newest messages stay in view.
            stackFromEnd = true
        }
        chatRecycler.layoutManager = layoutManager
        chatRecycler.adapter = chatAdapter
        chatRecycler.setHasFixedSize(false)
        // Each call adds new click subscriptions; when the fragment is shown again, the clear on
        // hide keeps them from stacking.
        imgSendMessage
                .clicks()
                .subscribe {
                    val editText = editTextChatBox.text
                    // Text made only of whitespace is ignored, for example "   " trims to empty
                    // and nothing is sent.
                    if (!TextUtils.isEmpty(editText.trim())) {
                        enableEditText(false, false)
                        // Polling pauses while a message is in flight; input stays disabled until
                        // loadMore or setMessages enables it again.
                        stopPooling()
                        presenter.sendMessage(editTextChatBox.text.toString(), chatAdapter.lastItemId)
                    }
                }
                .addTo(compositeDisposable)
        buttonRetry
                .clicks()
                .subscribe {
                    // Retry shows loading again and re-registers, but it does not restart polling
                    // itself.
                    displayLoading()
                    presenter.registerUser(registerUserRequest)
                }
                .addTo(compositeDisposable)
    }
    //endregion

    override fun onDestroyView() {
        // The presenter is destroyed whenever the view goes away, even if hiding has already
        // destroyed it.
        presenter.destroy()
        super.onDestroyView()
    }

    override fun clearEditText() {
        editTextChatBox.text.clear()
    }

    override fun setMessages(listMessages: List<ChatMessageViewModel>, userId: Long) {
        // Replaces the whole list, unlike loadMore, which appends to it.
        chatAdapter.setListView(listMessages, userId)
        enableEditText(true, false)
        hideLoadingChat()
        // Scrolls to itemCount, one past the last index, which brings the list to its end.
        chatRecycler.smoothScrollToPosition(chatAdapter.itemCount)
    }

    override fun loadMore(message: List<ChatMessageViewModel>, userId: Long) {
        enableEditText(true, false)
        chatAdapter.addMessage(message, userId)
        chatRecycler.smoothScrollToPosition(chatAdapter.itemCount)
    }

    // Enables or disables input. isFirst matters only when disabling, where it also blanks
    // the hint.
    override fun enableEditText(enable: Boolean, isFirst: Boolean) {
        chatBox.visibility = View.VISIBLE
        editTextChatBox.isEnabled = enable
        imgSendMessage.isClickable = enable
        imgSendMessage.isFocusable = enable
        // While input is disabled, the spinner takes the place of the send icon.
        sendMessageProgressBar.visibility = if (enable) View.GONE else View.VISIBLE
        iconSendMessage.visibility = if (enable) View.VISIBLE else View.GONE
        if (enable) {
            imgSendMessage.clearColorFilter()
            editTextChatBox.background.colorFilter = null
            editTextChatBox.hint = getString(R.string.enter_with_your_message)
        } else {
            editTextChatBox.background.setColorFilter(ContextCompat.getColor(this.context!!, R.color.custom_disable), PorterDuff.Mode.SRC_IN)
            if (isFirst)
                editTextChatBox.hint = ""
        }
    }

    override fun hideLoadingChat() {
        loadingChatContainer.visibility = View.GONE
        chatRecycler.visibility = View.VISIBLE
        // Resets the title that displayCustomError may have replaced.
        loadingTitleTextView.text = getString(R.string.chat_fragment)
    }

    override fun displayCustomError(errorViewModel: ErrorViewModel?) {
        // The input is hidden, so after an error the user can only retry.
        chatBox.visibility = View.GONE
        loadingTitleTextView.text = getString(R.string.something_wrong)
        loadingChatContainer.visibility = View.VISIBLE
        chatRecycler.visibility = View.GONE
        // The message is used as a string resource id, and the !! throws if errorViewModel or its
        // message is null.
        loadingDescriptionTextView.text = getString(errorViewModel?.message!!)
        buttonRetry.visibility = View.VISIBLE
        sendMessageProgressBar.visibility = View.GONE
        iconSendMessage.visibility = View.VISIBLE
    }

    override fun getScreenNameRes(): Int = R.string.chat_fragment
}
