/*
 * Plays a scripted chat after the first level and then lets the user move on to the plan. onCreate
 * builds the list, locks scrolling, wires the button and calls showMessages. showMessages queues
 * one delayed post per string, and each post calls addMessage. addMessage appends to chatMessages,
 * the list the adapter renders, and then notifies the adapter and scrolls.
 */
package br.com.qualerio.progress.presentation.activity.first_level

import android.os.Bundle
import android.os.Handler

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.ChatMessage
import br.com.qualerio.progress.data.model.requests.LoginMessage
import br.com.qualerio.progress.presentation.base.BaseActivity
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.presentation.view.adapter.LoginChatAdapter

import kotlinx.android.synthetic.main.activity_first_level.*

class FirstLevelActivity : BaseActivity() {

    lateinit var adapter: LoginChatAdapter
    private var message: LoginMessage? = null
    private val chatMessages = mutableListOf<ChatMessage>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_level)

        adapter = LoginChatAdapter(chatMessages, this@FirstLevelActivity)
        val lManager = LinearLayoutManager(this).apply {
            // Rows fill from the bottom, so new messages appear under older ones like a chat.
            stackFromEnd = true
        }
        (recyclerFirstLvl.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recyclerFirstLvl.adapter = adapter
        recyclerFirstLvl.layoutManager = lManager
        // Swallow touches so the user can't scroll the chat
        recyclerFirstLvl.setOnTouchListener { _, _ ->
            return@setOnTouchListener true
        }

        buttonFirstLvlNext.setOnClickListener {
            // Calling finish means Back from the plan screen does not come back to this chat.
            Router.route(this@FirstLevelActivity, "plan")
            finish()
        }

        showMessages()
    }

    private fun showMessages() {
        val messages = resources.getStringArray(R.array.after_first_lvl_messages)
        messages.forEachIndexed { i, message ->
            val delay = 2000

            // Delays grow by 2000 ms per index, so three strings appear at 0, 2000 and 4000 ms,
            // one after another in array order.
            Handler().postDelayed({
                runOnUiThread {
                    addMessage(ChatMessage.TYPE_BALLOON, message)
                }
            }, delay * i.toLong())
        }
    }

    fun addMessage(type: Int, message: String) {
        chatMessages.add(ChatMessage(type, message, System.currentTimeMillis(), 0, 0))
        // Rebinds the row that was last before this insert, then announces the new row at the end.
        adapter.notifyItemChanged(chatMessages.size - 2)
        adapter.notifyItemInserted(chatMessages.size - 1)
        recyclerFirstLvl.smoothScrollToPosition(chatMessages.size)
    }

}
