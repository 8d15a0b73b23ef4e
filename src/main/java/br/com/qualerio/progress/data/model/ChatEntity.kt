/*
 * Holds one chat with its user ids and messages; every field is nullable and defaults to zero,
 * empty text or an empty list.
 */
package br.com.qualerio.progress.data.model

data class ChatEntity(
    var id: Long? = 0,
    var externalId: String? = "",
    var language: String? = "",
    var appId: String? = "",
    var date: String? = "",
    var users: List<Long>? = ArrayList(),
    var messages: List<ChatMessageEntity>? = ArrayList(),
    var lastMessage: String? = ""
)
