/*
 * Holds one chat's identifiers, language, date, member ids, lastMessage and messages; each
 * instance gets its own new empty mutable lists by default.
 */
package br.com.qualerio.progress.presentation.chat

data class ChatViewModel (
    var id: Long = 0L,
    var externalId: String = "",
    var appId: String = "",
    var language: String = "",
    var date: String = "",
    var users: MutableList<Long> = mutableListOf(),
    var lastMessage: Long = 0,
    var messages: MutableList<ChatMessageViewModel> = mutableListOf()
)
