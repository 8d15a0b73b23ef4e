/*
 * Gathers what the subscription screen needs: screen content from the API, plan details from the
 * Play Billing client through SubscriptionManager, and a purchase receipt sent back to the server.
 * The screen request goes through the inherited execute and compositeDisposable. The receipt uses
 * a plain Retrofit Call, whose outcome reaches the caller's Callback.
 */
package br.com.qualerio.progress.presentation.presenters

import br.com.qualerio.progress.data.api.APIClient
import br.com.qualerio.progress.data.model.SubscriptionScreen
import br.com.qualerio.progress.data.model.requests.ReceiptRequest
import br.com.qualerio.progress.data.model.requests.SubscriptionScreenRequest
import br.com.qualerio.progress.di.PostThreadExecutor
import br.com.qualerio.progress.di.ThreadExecutor
import br.com.qualerio.progress.presentation.base.BasePresenter
import br.com.qualerio.progress.util.SubscriptionManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import retrofit2.Callback

class SubscriptionPresenter(subscriberOn: ThreadExecutor,
                            observerOn: PostThreadExecutor) : BasePresenter(subscriberOn, observerOn) {

    fun getSubscriptionInfos(onSuccess: (SubscriptionScreen) -> Unit, onError: ((Throwable) -> Unit)? = null) {
        // If reactiveService is null, the request is skipped and no callback fires. A response
        // whose success flag is false also calls neither callback.
        APIClient.reactiveService?.getSubscriptionScreen()?.run {
            execute(this).subscribe(object : Consumer<SubscriptionScreenRequest> {
                override fun accept(data: SubscriptionScreenRequest) {
                    if (data.success) {
                        onSuccess(data.subscriptionScreen)
                    }
                }
            }, object : Consumer<Throwable> {
                override fun accept(throwable: Throwable) {
                    throwable.printStackTrace()
                    onError?.invoke(throwable)
                }
            }).addTo(compositeDisposable)
        }
    }

    /**
     * Plan lookups are delegated to SubscriptionManager using the caller's BillingClient.
     */
    fun getSubscriptionListDetails(billingClient: BillingClient, subsIds: List<String>, onComplete: (List<SkuDetails>) -> Unit) {
        SubscriptionManager.getSubscribePlansOptions(billingClient, subsIds, onComplete)
    }

    fun getSubscriptionDetails(billingClient: BillingClient, subsId: String, onComplete: (SkuDetails?) -> Unit) {
        SubscriptionManager.getSubscribePlanOptions(billingClient, subsId, onComplete)
    }

    /**
     * Sends the purchase in its toString form together with the platform label "android". enqueue
     * runs the call asynchronously and reports to callback; nothing is sent when simpleService is
     * null.
     */
    fun sendInAppReceipt(receipt: Purchase, callback: Callback<Void>) {
        APIClient.simpleService?.postInappReceipt(ReceiptRequest("android", receipt.toString()))?.run {
            enqueue(callback)
        }
    }
}
