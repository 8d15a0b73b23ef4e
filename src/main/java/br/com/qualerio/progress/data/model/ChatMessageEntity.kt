/*
 * Chat message record that nests its sender; every field has a default, so it can be built with no
 * arguments.
 */
package br.com.qualerio.progress.data.model

data class ChatMessageEntity(
    var id: Long = 0,
    var chatId: Long = 0,
    var content: String = "",
    var sender: ChatUserEntity = ChatUserEntity(),
    var date: String = "",
    var viewed: Boolean = false
)
