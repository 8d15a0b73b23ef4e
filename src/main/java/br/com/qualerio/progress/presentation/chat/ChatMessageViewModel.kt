/*
 * Mutable display model of one chat message: date keeps the raw timestamp string and dateString
 * the text actually shown.
 */
package br.com.qualerio.progress.presentation.chat

data class ChatMessageViewModel(
        var id: Long = 0,
        var chatId: Long = 0,
        var content: String = "",
        var viewed: Boolean = false,
        var date: String = "",
        var sender: ChatUserViewModel = ChatUserViewModel(),
        var dateString: String = "")
