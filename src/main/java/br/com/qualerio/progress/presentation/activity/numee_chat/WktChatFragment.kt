/*
 * Drives a scripted chat screen: it fetches a conversation through ChatPresenter, reveals its
 * messages one at a time in a RecyclerView, then offers the reply's answers as buttons in a
 * footer. With an initial state set, the opening request posts a LoginMessage built from it;
 * otherwise getChat loads the current chat. Each answer click writes the chosen id into the latest
 * reply's message and posts it back, and the response goes through handleMessage again, so the
 * exchange loops until a message of type "finish" closes the activity. The message list is shared
 * with the adapter, and messagesHandler holds every pending reveal so that a reload can cancel
 * them.
 */
package br.com.qualerio.progress.presentation.activity.numee_chat

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.ChatMessage
import br.com.qualerio.progress.data.model.requests.ChatRequest
import br.com.qualerio.progress.data.model.requests.LoginMessage
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.handleRequestError
import br.com.qualerio.progress.presentation.base.ScreenFragment
import br.com.qualerio.progress.presentation.presenters.ChatPresenter
import br.com.qualerio.progress.presentation.view.adapter.LoginChatAdapter
import br.com.qualerio.progress.util.extensions.enableDisableView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.button_rounded_corner.view.*
import kotlinx.android.synthetic.main.fragment_week_chat.view.*

class WktChatFragment : ScreenFragment() {


    // Built in onViewCreated over chatMessages, so it reads the same list that addMessage and
    // startFromBeginning change; it must exist before startFromBeginning first runs.
    private lateinit var adapter: LoginChatAdapter
    // The answer button layout clicked last; showHideLoading toggles its spinner and does nothing
    // while this is null or no longer attached to a parent.
    private var clickedButtonLayout: View? = null

    // The latest response; showAnswers and the answer click handlers read its message, so they can
    // only run after handleMessage has set it.
    private lateinit var requestData: ChatRequest
    private lateinit var presenter: ChatPresenter
    // Cleared on every reload and grown one item at a time by addMessage.
    private val chatMessages: MutableList<ChatMessage> = mutableListOf()
    private var initState: String? = null
    private var messageToAdd: ChatMessage? = null
    private var isVolatile: Boolean = false
    // Built with the looper of the thread that constructs the fragment, so its delayed message
    // reveals and answers step run on that thread.
    private val messagesHandler = Handler()


    // True only when the fragment is hosted by WktChatActivity; onViewCreated then turns off
    // pull-to-refresh.
    private fun isFromChat(): Boolean {
        return activity is WktChatActivity
    }

    // This must be called before onViewCreated, because startFromBeginning reads initState there.
    // Both are kept in the arguments too, so a fragment that the system recreates gets them back.
    fun setInitState(state: String?, isVolatile: Boolean = false) {
        initState = state
        this.isVolatile = isVolatile
        arguments = bundleOf(INIT_STATE to state, VOLATILE to isVolatile)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        activity?.setTitle(getString(R.string.workout))
        return inflater.inflate(R.layout.fragment_week_chat, null)
    }

    companion object {
        private const val INIT_STATE = "initState"
        private const val VOLATILE = "isVolatile"

        /**
         * Goes through setInitState, so the state is already in the arguments before the fragment
         * is attached.
         */
        fun newInstance(state: String? = null, isVolatile: Boolean = false): WktChatFragment {
            val f = WktChatFragment()
            f.setInitState(state, isVolatile)
            return f
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments override the fields, so a fragment rebuilt by the system regains its state;
        // missing keys give null and false.
        arguments?.let { initState = it.getString(INIT_STATE); isVolatile = it.getBoolean(VOLATILE) }
        // Requests run on the io scheduler and results come back on the Android main thread, so
        // the callbacks may touch views.
        presenter = ChatPresenter(
            ThreadExecutor(Schedulers.io()),
            PostThreadExecutor(AndroidSchedulers.mainThread())
        )
        adapter = LoginChatAdapter(chatMessages, activity!!)
        (requireView().recyclerChat.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        requireView().recyclerChat.adapter = adapter
        val linearLayoutManager = LinearLayoutManager(activity)
        // stackFromEnd keeps the newest messages at the bottom of the list.
        linearLayoutManager.stackFromEnd = true
        requireView().recyclerChat.layoutManager = linearLayoutManager

        requireView().viewAddExercises.roundedLayout.roundedCornerButtonText.text = getString(R.string.right)


        requireView().swipeWeekChat.setOnRefreshListener {
            startFromBeginning()
        }

        startFromBeginning()

        // Inside WktChatActivity the user cannot pull to reload, so only the first load above
        // runs.
        if (isFromChat()) {
            requireView().swipeWeekChat.isEnabled = false
        }
    }

    private fun startFromBeginning() {
        // The last reply's answer buttons and its messages still to come give way to the reload.
        messagesHandler.removeCallbacksAndMessages(null)
        requireView().footerViewChat.removeAllViews()
        chatMessages.clear()
        adapter.notifyDataSetChanged()
        setIsRefreshing(true)
        // With a start state the response is revealed animated, one message a second; without one
        // the current chat is shown at once.
        if (initState != null) {
            val message = LoginMessage(initState!!)
            presenter.postChat(message, {
                handleMessage(it, true)
                // This only changes a clicked button that is still attached; on a first load
                // clickedButtonLayout is null and nothing happens.
                showHideLoading()
                setIsRefreshing(false)
            }, {
                handleError(it)
                showHideLoading()
                setIsRefreshing(false)
            })
        } else {

            presenter.getChat({
                handleMessage(it, false)
                setIsRefreshing(false)
            }, {
                handleError(it)
                setIsRefreshing(false)
            })


        }
    }

    fun hideKeyboard() {
        // With nothing focused a fresh View is used; it is not attached, so its window token is
        // null and no window is affected.
        val view: View = if (activity?.currentFocus == null) View(activity) else activity?.currentFocus!!

        val imm = activity?.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }


    fun addMessage(chatMessage: ChatMessage) {
        chatMessages.add(chatMessage)
        // Notifying the previous position lets the adapter redraw the former last item; when the
        // list grows to 4 items, position 2 is changed and position 3 inserted.
        adapter.notifyItemChanged(chatMessages.size - 2)
        adapter.notifyItemInserted(chatMessages.size - 1)
        requireView().recyclerChat.scrollToPosition(chatMessages.size)
    }

    // Each message i is posted at i times the ellipsis delay and the answers step at messages.size
    // times it; animated with 3 messages, they appear at 0, 1000 and 2000 ms and the answers at
    // 3000 ms, while unanimated all delays are 0 and they run in posting order.
    fun handleMessage(request: ChatRequest, animate: Boolean) {
        val messages = request.messages

        requestData = request

        // The viewAddExercises block is hidden for every response handled here.
        requireView().viewAddExercises.visibility = View.GONE


        var elipsisTime = 0
        if (animate) {
            elipsisTime = 1000
            adapter.setElipsisTime(1000)
        } else {
            adapter.setElipsisTime(0)
        }
        // Messages are shown one after another, spaced by the ellipsis time
        messages.forEachIndexed { i, message ->
            messagesHandler.postDelayed(
                {
                    // When the fragment no longer has an activity, this message is skipped.
                    activity?.runOnUiThread {
                        // The checks run in order: an "exercise_suggestion" style wins even when
                        // the author is "numee", then the author, then the "exercise" style;
                        // anything else becomes a type 1 text message.
                        val chatMessage: ChatMessage = if (message.style == "exercise_suggestion") {
                            ChatMessage(
                                5,
                                message.exercise, System.currentTimeMillis(), message.duration.toString(),
                                message.points.toString(), message.uri, message.exerciseId, message.timestamp,
                                message.timestamp
                            )

                        } else if (message.author == "numee") {
                            ChatMessage(
                                0,
                                message.text, System.currentTimeMillis(), message.timestamp, message.timestamp
                            )

                        } else if (message.style == "exercise") {
                            ChatMessage(
                                2,
                                message.exercise, System.currentTimeMillis(), message.duration.toString(),
                                message.points.toString(), message.uri, "", message.timestamp, message.timestamp
                            )

                        } else {

                            ChatMessage(
                                1,
                                message.text, System.currentTimeMillis(), message.timestamp, message.timestamp
                            )
                        }
                        addMessage(chatMessage)
                    }
                },
                elipsisTime.toLong() * i
            )
        }

        // Posted after all reveals with the largest delay, so the answer buttons appear only once
        // the last message has been added.
        messagesHandler.postDelayed(
            {
                activity?.runOnUiThread {
                    if (requestData.message != null) {
                        showAnswers()
                    }
                }
            },
            elipsisTime.toLong() * messages.size
        )
    }


    // A "finish" type closes the hosting activity instead of showing buttons; otherwise one
    // rounded button per answer goes into a freshly inflated footer, and with null answers nothing
    // is added.
    fun showAnswers() {
        val message = requestData.message
        if (message.type == "finish") {
            activity?.finish()
            return
        }
        val buttonsView =
            layoutInflater.inflate(R.layout.footer_login_chat_single_choice_buttons, null)
        val listSingleChoiceLayout = buttonsView.findViewById<ViewGroup>(R.id.layout)

        if (message.answers != null) {
            message.answers!!.forEach { answer ->

                val itemView = layoutInflater.inflate(R.layout.button_rounded_corner, null)
                val buttonText = answer.label
                itemView.findViewById<TextView>(R.id.roundedCornerButtonText).text = buttonText

                itemView.findViewById<View>(R.id.roundedCornerButton).tag = answer
                itemView.findViewById<View>(R.id.roundedCornerButton).setOnClickListener {
                    // Kept so showHideLoading can swap this button's text for its spinner and
                    // back.
                    clickedButtonLayout = itemView

                    showHideLoading()
                    hideKeyboard()
                    // A new Handler rather than messagesHandler, so a reload does not cancel a
                    // pending answer; the request is sent after a 500 ms pause.
                    Handler().postDelayed({
                        activity?.runOnUiThread {
                            // The chosen answer id is written into the latest response's message,
                            // which is then posted back as the request.
                            requestData.message.answer = answer.id
                            presenter.postChat(requestData.message, {
                                handleMessage(it, true)
                                // The second toggle restores the button text and re-enables the
                                // footer before the old buttons are removed; the next answers
                                // arrive later through the delayed showAnswers.
                                showHideLoading()
                                requireView().footerViewChat.removeAllViews()
                            }, {
                                handleError(it)
                                showHideLoading()
                            })
                        }
                    }, 500)
                }

                listSingleChoiceLayout.addView(itemView)

            }


            requireView().footerViewChat.addView(buttonsView)

            // Scrolls to the last message so the newly added buttons show under it.
            requireView().recyclerChat.scrollToPosition(chatMessages.size - 1)
        }
    }


    // Chooses by the spinner's current visibility, so calls must pair: the first shows the spinner
    // and disables the footer and viewAddExercises, the next restores them.
    private fun showHideLoading() {
        if (clickedButtonLayout != null && clickedButtonLayout!!.parent != null) {
            if (clickedButtonLayout!!.roundedCornerButtonProgress.visibility == View.VISIBLE) {
                clickedButtonLayout!!.roundedCornerButtonText.visibility = View.VISIBLE
                clickedButtonLayout!!.roundedCornerButtonProgress.visibility = View.GONE
                requireView().footerViewChat.enableDisableView(true)
                requireView().viewAddExercises.enableDisableView(true)
            } else {
                clickedButtonLayout!!.roundedCornerButtonText.visibility = View.INVISIBLE
                clickedButtonLayout!!.roundedCornerButtonProgress.visibility = View.VISIBLE
                requireView().footerViewChat.enableDisableView(false)
                requireView().viewAddExercises.enableDisableView(false)

            }
        }
    }

    // The lambda handed to handleRequestError depends on messageToAdd: type 2 restores the
    // viewAddExercises button, any other non-null message gets a fresh loadTimestamp, and null
    // does nothing.
    fun handleError(error: Throwable) {
        activity?.handleRequestError(null, activity!!, false, {
            if (messageToAdd != null && messageToAdd!!.type == 2) {
                requireView().viewAddExercises.roundedLayout.roundedCornerButtonText.visibility = View.VISIBLE
                requireView().viewAddExercises.roundedLayout.roundedCornerButtonProgress.visibility = View.GONE
                requireView().viewAddExercises.enableDisableView(true)

            } else {
                if (messageToAdd != null) {
                    messageToAdd!!.loadTimestamp = System.currentTimeMillis()
                }
            }
        }, null)
    }

    fun setIsRefreshing(isRefreshing: Boolean) {
        // It touches the view, so it runs on the main thread, where the presenter callbacks
        // arrive.
        requireView().swipeWeekChat.isRefreshing = isRefreshing
    }

    override fun onDestroy() {
        presenter.destroy()
        super.onDestroy()
    }

    override fun getScreenNameRes(): Int {
        return R.string.chat_fragment
    }
}
