/*
 * Shows chat messages in a RecyclerView, using one of two row layouts per message depending on
 * whether its sender id matches the stored user id. Callers either replace the list with
 * setListView or append to it with addMessage. Both calls store the user id and trigger a full
 * refresh. The sender test in getItemViewType decides which layout onCreateViewHolder inflates and
 * which holder onBindViewHolder casts to, so the two always agree.
 */
package br.com.qualerio.progress.presentation.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.qualerio.progress.R
import br.com.qualerio.progress.util.extensions.load

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_chat_my_message.*
import kotlinx.android.synthetic.main.item_chat_other_message.*

class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val RECEIVE_MSG: Int = 1
    private val MY_MSG: Int = 2
    private var messagesList: MutableList<ChatMessageViewModel> = mutableListOf()
    private var userId: Long = 0

    // Clears the list before adding, so calling this again with the same messages does not repeat
    // rows.
    fun setListView(messagesList: List<ChatMessageViewModel>, userId: Long) {
        this.messagesList.clear()
        this.messagesList.addAll(messagesList)
        this.userId = userId
        this.notifyDataSetChanged()
    }

    // Appends without checking for duplicates, so messages already in the list appear twice; every
    // row is redrawn afterwards.
    fun addMessage(message: List<ChatMessageViewModel>, userId: Long) {
        this.messagesList.addAll(message)
        this.userId = userId
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return messagesList.size
    }

    // Messages whose sender id equals userId use MY_MSG and every other sender uses RECEIVE_MSG;
    // before either setter runs, userId is 0.
    override fun getItemViewType(position: Int): Int {
        return if (messagesList[position].sender.id == userId) {
            MY_MSG
        } else RECEIVE_MSG
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == MY_MSG) {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_my_message, parent, false)
            holder = MyOwnMessageViewHolder(view)
        } else {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_other_message, parent, false)
            holder = ReceivedMessageViewHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Uses the same sender test that chose the holder in onCreateViewHolder, so each cast
        // below matches the holder actually created.
        val itemViewType = getItemViewType(position)
        if (itemViewType == RECEIVE_MSG) {
            (holder as ReceivedMessageViewHolder).bind(messagesList[position])
        } else if (itemViewType == MY_MSG) {
            (holder as MyOwnMessageViewHolder).bind(messagesList[position])
        }
    }

    // Returns the id of the last message in the list, or 0 when the list is empty.
    val lastItemId: Long get() {
        return if(messagesList.size > 0){
            messagesList.last().id
        }else{
            0
        }
    }

    class ReceivedMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), LayoutContainer {
        override val containerView: View = itemView

        lateinit var viewModel: ChatMessageViewModel

        fun bind(partnersViewModel: ChatMessageViewModel) {
            this.viewModel = partnersViewModel

            textOtherMessage.text = viewModel.content

            textOtherMessage.visibility = View.VISIBLE

            imgNutri.load(viewModel.sender.avatarUrl, R.drawable.avatar)

            // Joins the name and the date with a single space, giving text of the form "name
            // date".
            textOtherNameAndDate.text = StringBuilder().append(viewModel.sender.name).append(" ").append(viewModel.dateString)

        }
    }

    class MyOwnMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), LayoutContainer {
        override val containerView: View = itemView

        lateinit var viewModel: ChatMessageViewModel

        fun bind(itemViewModel: ChatMessageViewModel) {
            this.viewModel = itemViewModel

            textMyOwnMessage.text = viewModel.content

            textMyOwnMessage.visibility = View.VISIBLE

            textMyOwnDate.text = viewModel.dateString
        }
    }
}
