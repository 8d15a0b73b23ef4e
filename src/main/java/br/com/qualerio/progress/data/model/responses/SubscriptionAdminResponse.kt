package br.com.qualerio.progress.data.model.responses

/**
 * The subscription admin token, also built from the cached one by SubscriptionAdminRepository.
 */
class SubscriptionAdminResponse(
    val token: String
)
