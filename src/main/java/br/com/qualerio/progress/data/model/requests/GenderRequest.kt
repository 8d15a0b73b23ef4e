/*
 * Carries one gender string, with no allowed values enforced here.
 */
package br.com.qualerio.progress.data.model.requests

class GenderRequest(
    val gender: String
)
