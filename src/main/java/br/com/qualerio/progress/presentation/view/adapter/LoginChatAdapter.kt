/*
 * A RecyclerView adapter that draws a chat from a list of ChatMessage rows and picks the layout
 * and view holder from each message's type. Numee and balloon rows show a typing animation until
 * elipsisTime milliseconds after the message's loadTimestamp, and a delayed Handler post then
 * reveals the text. A date header appears on the first row and wherever a row's day of the year
 * differs from the previous row's. Message times are hidden when the host activity is
 * LoginChatActivity. setChatList refills the list given to the constructor in place and then
 * redraws everything.
 */
package br.com.qualerio.progress.presentation.view.adapter

import android.app.Activity
import android.app.Service
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.ChatMessage
import br.com.qualerio.progress.presentation.activity.login.LoginChatActivity
import br.com.qualerio.progress.util.DateUtils
import timber.log.Timber

/**
 * The chats list is the caller's own MutableList, so setChatList changes that list too.
 */
class LoginChatAdapter(private val chats: MutableList<ChatMessage>, private val activity: Activity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    private val layoutInflater: LayoutInflater =
        activity.getSystemService(Service.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Measured in milliseconds against System.currentTimeMillis(), and used both as the length of
     * the typing window and as the base of the reveal delay.
     */
    private var elipsisTime = 1000

    private var onBind = true

    private var showExerciseLoading = false

    /**
     * Re-evaluated on every read; when it is true, setTimeOnChat hides the time instead of filling
     * it.
     */
    private val isFromLogin: Boolean get() = activity is LoginChatActivity

    fun setElipsisTime(elipsisTime: Int) {
        this.elipsisTime = elipsisTime
    }

    /**
     * Returning the message type means onCreateViewHolder receives ChatMessage type constants
     * directly.
     */
    override fun getItemViewType(position: Int): Int {
        return this.chats[position].type
    }

    /**
     * Each branch brings the bubble view to the front so it draws above its sibling views in the
     * row. Types with no branch here get the answer layout, but onBindViewHolder binds nothing for
     * them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var view: View
        when (viewType) {
            ChatMessage.TYPE_NUMEE, ChatMessage.TYPE_BALLOON -> {
                view = layoutInflater.inflate(R.layout.row_login_chat, parent, false)
                view.findViewById<View>(R.id.layoutChatBubbleAnswer).bringToFront()
                return LoginChatViewHolder(view)
            }
            ChatMessage.TYPE_ANSWER -> {
                view = layoutInflater.inflate(R.layout.row_login_chat_answer, parent, false)
                view.findViewById<View>(R.id.layoutChatBubbleAnswer).bringToFront()
                return LoginChatAnswerViewHolder(view)
            }
            ChatMessage.TYPE_EXERCISE -> {
                view = layoutInflater.inflate(R.layout.row_chat_exercise, parent, false)
                view.findViewById<View>(R.id.layoutChatBubble).bringToFront()
                return ChatExerciseViewHolder(view)
            }
            else -> {
                view = layoutInflater.inflate(R.layout.row_login_chat_answer, parent, false)
                view.findViewById<View>(R.id.layoutChatBubbleAnswer).bringToFront()
                return LoginChatAnswerViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        onBind = true
        val chat = chats[position]
        when (holder.itemViewType) {
            ChatMessage.TYPE_EXERCISE -> {
                val exerciseHolder = holder as ChatExerciseViewHolder

                exerciseHolder.txtChatMinute.text = chat.minutes
                exerciseHolder.txtChatPoint.text = chat.points
                exerciseHolder.txtChatName.text = chat.message
                exerciseHolder.textDate.visibility = View.VISIBLE
                // The date view is made visible first, and showHideTextDate may hide it again.
                showHideTextDate(exerciseHolder.textDate, position)
                setTimeOnChat(exerciseHolder.textTime, chat.timestamp)
            }
            ChatMessage.TYPE_NUMEE, ChatMessage.TYPE_BALLOON -> {
                val messageHolder = holder as LoginChatViewHolder
                messageHolder.txtChat.text = chat.message
                // The time stays empty until the typing animation ends, and the reveal fills it
                // in.
                messageHolder.textTime.text = ""
                // Keep the typing animation until the ellipsis time has passed since the message was loaded
                if (System.currentTimeMillis() < (chat.loadTimestamp + elipsisTime)) {
                    messageHolder.txtChat.visibility = View.GONE
                    messageHolder.viewAnimation?.visibility = View.VISIBLE
                    // Example: with elipsisTime 1000 and a message loaded 300 ms ago, the delay is
                    // 1000 - 300 = 700 ms. Once 1000 ms have passed, the else branch reveals the
                    // text at once.
                    Handler().postDelayed(
                        object : Runnable {
                            override fun run() {
                                (messageHolder.itemView.context as Activity).runOnUiThread(object : Runnable {
                                    override fun run() {
                                        messageHolder.txtChat.visibility = View.VISIBLE
                                        setTimeOnChat(messageHolder.textTime, chat.timestamp)
                                        messageHolder.viewAnimation?.visibility = View.GONE
                                    }
                                })
                            }
                        },
                        elipsisTime - (System.currentTimeMillis() - chat.loadTimestamp)
                    )
                } else {
                    messageHolder.txtChat.visibility = View.VISIBLE
                    setTimeOnChat(messageHolder.textTime, chat.timestamp)
                    messageHolder.viewAnimation?.visibility = View.GONE
                }

                // Reset on every bind because holders are reused, so a recycled row doesn't keep
                // an avatar from an earlier position.
                messageHolder.imgNutri?.visibility = View.INVISIBLE

                if (chat.type != ChatMessage.TYPE_BALLOON) {
                    // The avatar shows only on the last row of a run. For NUMEE, NUMEE, ANSWER
                    // only the second NUMEE gets it. Short-circuiting on the last position keeps
                    // position + 1 within range. Balloon rows never show the avatar or a date
                    // header.
                    if (position == chats.size - 1 || (chats[position + 1].type != ChatMessage.TYPE_NUMEE && chats[position + 1].type != ChatMessage.TYPE_EXERCISE_SUGGESTION)) {
                        messageHolder.imgNutri?.visibility = View.VISIBLE
                    }
                }

                if (chat.type != ChatMessage.TYPE_BALLOON) {
                    showHideTextDate(messageHolder.textDate, position)
                }
            }
            ChatMessage.TYPE_ANSWER -> {
                val answerHolder = holder as LoginChatAnswerViewHolder
                setTimeOnChat(answerHolder.textTime, chat.timestamp)
                // Logs the formatted answer time under its own tag.
                Timber.tag("ChatMessage_TYPE_ANSWER").d(DateUtils.millisToSimpleTime(chat.timestamp))
                answerHolder.txtChat.text = chat.message
                answerHolder.textDate.visibility = View.VISIBLE
                showHideTextDate(answerHolder.textDate, position)
            }
        }
        onBind = false
    }

    override fun getItemCount(): Int {
        return chats.size
    }

    /**
     * Sets both text and visibility each time, so a recycled TextView never keeps the state of
     * another mode.
     */
    fun setTimeOnChat(textView: TextView, timeInMillis: Long) {
        if (!isFromLogin) {
            textView.text = DateUtils.millisToSimpleTime(timeInMillis)
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
        }
    }

    /**
     * Example: if the previous message fell on day 40 of the year and this one falls on day 41,
     * the header shows this message's formatted date. If both fall on day 40, it is hidden.
     */
    private fun showHideTextDate(textView: TextView, position: Int) {
        if (position == 0) {
            textView.visibility = View.VISIBLE
            textView.text = DateUtils.getFormatedDateFromMillis(chats[position].timestamp)
        } else if (DateUtils.getDayofTheYear(chats[position].timestamp) - DateUtils.getDayofTheYear(chats[position - 1].timestamp) != 0) {
            textView.visibility = View.VISIBLE
            textView.text = DateUtils.getFormatedDateFromMillis(chats[position].timestamp)
        } else {
            textView.visibility = View.GONE
        }

        // Runs last, so a zero timestamp hides the header even on position 0 or after a day
        // change.
        if (chats[position].timestamp == 0L) {
            textView.visibility = View.GONE
        }
    }

    /**
     * Looks up the row's views once when the holder is created. viewAnimation and imgNutri are
     * nullable and only accessed with ?. during binding.
     */
    inner class LoginChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var txtChat: TextView
        var viewAnimation: View?
        var imgNutri: View?
        var textDate = itemView.findViewById<TextView>(R.id.textDate)
        var textTime: TextView

        init {
            txtChat = itemView.findViewById(R.id.txtChat)
            viewAnimation = itemView.findViewById(R.id.viewAnimation)
            imgNutri = itemView.findViewById(R.id.imgNumee)
            textTime = itemView.findViewById(R.id.txtTimeNumee)
        }
    }

    /**
     * Holds the answer row's text, date and time views, which are looked up once per holder.
     */
    inner class LoginChatAnswerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var txtChat: TextView
        var textDate = itemView.findViewById<TextView>(R.id.textDate)
        var textTime: TextView

        init {
            txtChat = itemView.findViewById(R.id.txtChat)
            textTime = itemView.findViewById(R.id.txtTimeAnswer)
        }
    }

    /**
     * Holds the exercise row's minutes, points, title, date and time views.
     */
    inner class ChatExerciseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var txtChatMinute: TextView
        var txtChatPoint: TextView
        var txtChatName: TextView
        var textDate = itemView.findViewById<TextView>(R.id.textDate)
        var textTime: TextView

        init {
            txtChatMinute = itemView.findViewById(R.id.textViewChatRowMinutes)
            txtChatPoint = itemView.findViewById(R.id.textViewChatRowPoints)
            txtChatName = itemView.findViewById(R.id.textViewChatRowTitle)
            textTime = itemView.findViewById(R.id.txtTimeExercise)
        }
    }

    /**
     * Clears and refills the same list object. If chatList is that same list, clear() empties it
     * before addAll runs and the chat ends up empty.
     */
    fun setChatList(chatList: List<ChatMessage>) {
        chats.clear()
        chats.addAll(chatList)
        notifyDataSetChanged()
    }
}
