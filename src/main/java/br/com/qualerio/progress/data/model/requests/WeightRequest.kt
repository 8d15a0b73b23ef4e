/*
 * Wraps a single weight value as a Float, fixed once constructed.
 */
package br.com.qualerio.progress.data.model.requests

class WeightRequest(val weight: Float)
