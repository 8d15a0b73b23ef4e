/*
 * Title, subtitle, argument strings and subscription ids, with value-based equality.
 */
package br.com.qualerio.progress.data.model

data class SubscriptionScreen(
    var title: String,
    var subtitle: String,
    var arguments: List<String>,
    var subscriptionIds: List<String>
) {

}
