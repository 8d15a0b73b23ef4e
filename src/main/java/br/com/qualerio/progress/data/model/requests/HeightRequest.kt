/*
 * Carries a single whole-number height that cannot change once the object is built.
 */
package br.com.qualerio.progress.data.model.requests

class HeightRequest(val height: Int)
