package br.com.qualerio.progress.data.model.requests

/**
 * Body of postEmailToSubsAdmin: the e-mail the subscription admin server issues a token for.
 */
class SubscriptionAdminRequest(
    val email: String
)
