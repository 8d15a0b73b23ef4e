// Stand-in for Play Billing: there is no store here, so it always answers unpaid (only code under src/test may switch it to paid).
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.UUID

class BillingClient private constructor(private val purchasesListener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener)
    }

    private val main = Handler(Looper.getMainLooper())

    /**
     * Always answers OK on the main thread right after the call and never calls
     * onBillingServiceDisconnected, while a real Play connection can drop.
     */
    fun startConnection(listener: BillingClientStateListener) {
        main.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    /** Answers with the store's products among the asked ids. */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        // Only the three fixed products below can come back; any other id is dropped silently
        // instead of being looked up in the store.
        val details = PRODUCTS.filter { it.sku in params.skus && it.type == params.type }.toMutableList()
        main.post { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), details) }
    }

    /** Unpaid: the flow ends as cancelled by the user and no purchase goes through. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // The activity is ignored and no purchase screen opens; unpaid gives USER_CANCELED with
        // null purchases, and paid gives OK with one purchase whose JSON holds only productId,
        // purchaseTime and purchaseToken.
        val result = BillingResult(if (paid) BillingResponseCode.OK else BillingResponseCode.USER_CANCELED)
        val purchases = if (paid) mutableListOf(Purchase(JSONObject().put("productId", params.skuDetails.sku)
            .put("purchaseTime", System.currentTimeMillis())
            .put("purchaseToken", UUID.randomUUID().toString()).toString())) else null
        main.post { purchasesListener?.onPurchasesUpdated(result, purchases) }
        return result
    }

    companion object {
        /** The store's small product list: the app's own default plan and the plans of the backend's subscription screen. */
        private val PRODUCTS = listOf(
            SkuDetails("sub_trimestral_2999", SkuType.SUBS, "R$ 29,99", 29_990_000, "BRL", "P3M"),
            SkuDetails("sub_monthly", SkuType.SUBS, "R$ 19,99", 19_990_000, "BRL", "P1M"),
            SkuDetails("sub_yearly", SkuType.SUBS, "R$ 119,99", 119_990_000, "BRL", "P1Y")
        )

        /** Only code under src/test may set this, to make purchases go through. */
        @JvmStatic
        var paid = false

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

class SkuDetails(
    val sku: String,
    val type: String,
    val price: String,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String,
    val subscriptionPeriod: String
)

class SkuDetailsParams private constructor(val skus: List<String>, val type: String) {
    class Builder internal constructor() {
        private var skus = listOf<String>()
        private var type = BillingClient.SkuType.SUBS

        fun setSkusList(skus: List<String>) = apply { this.skus = skus }

        fun setType(type: String) = apply { this.type = type }

        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

        fun build() = BillingFlowParams(skuDetails!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class Purchase(val originalJson: String) {
    val skus: ArrayList<String>
        get() = arrayListOf(JSONObject(originalJson).getString("productId"))

    override fun toString() = "Purchase. Json: $originalJson"
}
