/*
 * A mutable holder of five nullable user fields, each defaulting to null.
 */
package br.com.qualerio.progress.presentation.chat

data class RegisterUserRequest(
    var name: String? = null,
    var externalId: String? = null,
    var appId: String? = null,
    var avatarUrl: String? = null,
    var language: String? = null
)
