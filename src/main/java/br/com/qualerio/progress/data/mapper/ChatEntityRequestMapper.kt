/*
 * Copies a MessageRequest into a fresh instance through an injectable mapper.
 */
package br.com.qualerio.progress.data.mapper

import br.com.qualerio.progress.presentation.chat.MessageRequest

import javax.inject.Inject

class ChatEntityRequestMapper @Inject constructor() {
    fun map(item: MessageRequest): MessageRequest {
        // Only sender, content and lastMessageId are passed to the new request.
        return MessageRequest(
            sender = item.sender,
            content = item.content,
            lastMessageId = item.lastMessageId
        )
    }
}
