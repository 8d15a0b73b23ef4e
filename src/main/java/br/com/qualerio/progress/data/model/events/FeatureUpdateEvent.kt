/*
 * Carries a single read-only showPlan flag as its only payload.
 */
package br.com.qualerio.progress.data.model.events

class FeatureUpdateEvent(val showPlan : Boolean)
