/*
 * Pairs a mutable success flag with a SubscriptionScreen; the data class gives value equality and
 * copy.
 */
package br.com.qualerio.progress.data.model.requests

import br.com.qualerio.progress.data.model.SubscriptionScreen

data class SubscriptionScreenRequest(
        var success: Boolean,
        var subscriptionScreen: SubscriptionScreen)
