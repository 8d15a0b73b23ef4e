/*
 * Holds the fields of a chat request (externalId, appId, language and member user ids); all are
 * nullable and default to null.
 */
package br.com.qualerio.progress.presentation.chat

data class ChatRequest(
    var externalId: String? = null,
    var appId: String? = null,
    var language: String? = null,
    var users: List<Long>? = null)
