/*
 * Holds one chat user's display data; every field has a non-null default, so the class can be
 * built with no arguments.
 */
package br.com.qualerio.progress.presentation.chat

data class ChatUserViewModel(
    var id: Long = 0L,
    var name: String = "",
    var avatarUrl: String = "",
    var externalId: String = "",
    var language: String = "",
    var appId: String = ""
)
