/*
 * Declares the callbacks a chat screen implements on top of BaseView: replacing or appending
 * message lists tied to a user id, clearing and enabling the input, hiding the loader, and
 * resumePooling.
 */
package br.com.qualerio.progress.presentation.chat

import br.com.qualerio.progress.presentation.base.BaseView

interface ChatView : BaseView {

    fun setMessages(listMessages: List<ChatMessageViewModel>, userId: Long)
    fun loadMore(message: List<ChatMessageViewModel>, userId: Long)
    fun clearEditText()
    fun hideLoadingChat()
    fun enableEditText(enable: Boolean, isFirst: Boolean)
    fun resumePooling()
}
