/*
 * Carries one read-only comment id string as its only payload.
 */
package br.com.qualerio.progress.data.model.events

class DeleteCommentEvent(val commentId : String)
