/*
 * Carries a single birthdate string, with no format checked here.
 */
package br.com.qualerio.progress.data.model.requests

class BirthdateRequest(
        val birthdate: String
)
