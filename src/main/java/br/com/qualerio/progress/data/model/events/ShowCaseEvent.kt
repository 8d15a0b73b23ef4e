/*
 * Carries a single read-only show flag as its only payload.
 */
package br.com.qualerio.progress.data.model.events

class ShowCaseEvent(val show: Boolean)
