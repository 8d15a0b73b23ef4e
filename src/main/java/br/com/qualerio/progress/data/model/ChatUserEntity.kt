/*
 * Chat user record whose text fields are nullable yet default to empty strings.
 */
package br.com.qualerio.progress.data.model

data class ChatUserEntity(
    var id: Long = 0,
    var name: String? = "",
    var avatarUrl: String? = "",
    var externalId: String? = "",
    var language: String? = "",
    var appId: String? = ""
)
