/*
 * Carries one read-only post id string as its only payload.
 */
package br.com.qualerio.progress.data.model.events

class DeletePostEvent(val postId : String)
