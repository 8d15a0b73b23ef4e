/*
 * Wraps Google Play Billing for subscription products. Each public call first starts a
 * BillingClient connection, and only on an OK setup result does it query SUBS-type SKU details. It
 * then either hands those details to a callback or opens the purchase flow for the first match.
 * All members live in the companion object, which is also the PurchasesUpdatedListener and only
 * logs purchases. Callers own the BillingClient, and nothing here ends its connection.
 */
package br.com.qualerio.progress.util

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import timber.log.Timber

class SubscriptionManager {
    companion object : PurchasesUpdatedListener {
        private const val TAG = "SUB_MANAGER"
        /**
         * Logs each purchase in a non-empty list; the BillingResult is not read, so updates that
         * carry no purchases are ignored.
         */
        override fun onPurchasesUpdated(p0: BillingResult, purchases: MutableList<Purchase>?) {
            if (!purchases.isNullOrEmpty()) {
                purchases.forEach { purchase ->
                    Timber.tag(TAG).d("Purchase MADE!")
                    Timber.tag(TAG).d(purchase.toString())
                }
            }
        }

        private fun startConnection(
            billingClient: BillingClient,
            listener: BillingClientStateListener,
        ) {
            billingClient.startConnection(listener)
        }

        /**
         * Reports the details for all given subscription ids. onComplete gets an empty list on
         * setup failure or disconnect, and a null query result is also turned into an empty list.
         */
        fun getSubscribePlansOptions(
            billingClient: BillingClient,
            subscriptionIdList: List<String>,
            onComplete: (List<SkuDetails>) -> Unit,
        ) {
            startConnection(
                billingClient,
                object : BillingClientStateListener {
                    fun onBillingSetupFinished(responseCode: Int) {}

                    override fun onBillingSetupFinished(p0: BillingResult) {
                        if (p0.responseCode == BillingClient.BillingResponseCode.OK) {
                            querySubscriptions(billingClient, subscriptionIdList) { onComplete(it.orEmpty()) }
                        } else onComplete(ArrayList<SkuDetails>())
                    }

                    // Completing here as well means a caller waiting on onComplete still gets an
                    // answer when the service drops.
                    override fun onBillingServiceDisconnected() {
                        Timber.tag("SUB_MANAGER").d("Try to release the connection on the next request")
                        onComplete(ArrayList<SkuDetails>())
                    }
                }
            )
        }

        /**
         * Single-id variant: passes the first SkuDetails returned, or null when setup fails, the
         * service disconnects or the query finds nothing.
         */
        fun getSubscribePlanOptions(
            billingClient: BillingClient,
            subscriptionId: String,
            onComplete: (SkuDetails?) -> Unit,
        ) {
            startConnection(
                billingClient,
                object : BillingClientStateListener {
                    override fun onBillingSetupFinished(p0: BillingResult) {
                        if (p0.responseCode == BillingClient.BillingResponseCode.OK) {
                            querySubscriptions(billingClient, listOf(subscriptionId)) { onComplete(it?.firstOrNull()) }
                        } else onComplete(null)
                    }

                    override fun onBillingServiceDisconnected() {
                        Timber.tag("SUB_MANAGER").d("Try to release the connection on the next request")
                        onComplete(null)
                    }
                }
            )

        }

        /**
         * Opens the purchase screen for one subscription; a failed connection or an unknown id
         * ends silently, because there is no callback.
         */
        fun startSubscribe(
            billingClient: BillingClient,
            activity: Activity,
            subscriptionId: String,
        ) {
            startConnection(
                billingClient,
                object : BillingClientStateListener {
                    override fun onBillingSetupFinished(p0: BillingResult) {
                        if (p0.responseCode == BillingClient.BillingResponseCode.OK) {
                            executeSubscribe(billingClient, activity, subscriptionId)
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                        Timber.tag("SUB_MANAGER").d("Try to release the connection on the next request")
                    }
                }
            )
        }

        private fun consumePurchase(
            billingClient: BillingClient,
            purchaseToken: String,
        ) {
            startConnection(
                billingClient,
                object : BillingClientStateListener {
                    override fun onBillingSetupFinished(p0: BillingResult) {
                        TODO("Not yet implemented")
                    }

                    override fun onBillingServiceDisconnected() {
                        Timber.tag("SUB_MANAGER").d("Try to release the connection on the next request")
                    }
                }
            )
        }

        /**
         * Needs a ready connection. When the query returns no details nothing is launched;
         * otherwise the first match becomes the flow's SKU.
         */
        private fun executeSubscribe(
            billingClient: BillingClient,
            activity: Activity,
            subscriptionId: String,
        ) {
            querySubscriptions(billingClient, listOf(subscriptionId)) { details ->
                details?.firstOrNull()?.let {
                    billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(it).build())
                }
            }
        }

        /**
         * The query's BillingResult is dropped, so onResult cannot tell an error from an empty
         * answer; it receives the list as the client gives it, possibly null.
         */
        private fun querySubscriptions(
            billingClient: BillingClient,
            subscriptionIdList: List<String>,
            onResult: (List<SkuDetails>?) -> Unit,
        ) {
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(subscriptionIdList)
                .setType(BillingClient.SkuType.SUBS)
                .build()
            billingClient.querySkuDetailsAsync(params) { _, skuDetailsList -> onResult(skuDetailsList) }
        }
    }
}
