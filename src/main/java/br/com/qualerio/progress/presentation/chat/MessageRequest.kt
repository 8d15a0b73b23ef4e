/*
 * Carries a message request's chat id, sender, content and lastMessageId; each is nullable and
 * defaults to null.
 */
package br.com.qualerio.progress.presentation.chat

data class MessageRequest(
    var chatId: Long? = null,
    var sender: Long? = null,
    var content: String? = null,
    var lastMessageId: Long? = null
)
