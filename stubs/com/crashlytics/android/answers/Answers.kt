// Stand-in for Fabric Answers (no analytics server here): keeps the logged events in memory.
package com.crashlytics.android.answers

import java.math.BigDecimal
import java.util.Currency

class Answers private constructor() {
    val events = mutableListOf<AnswersEvent>()

    fun logCustom(event: CustomEvent) = log(event)
    fun logSignUp(event: SignUpEvent) = log(event)
    fun logLogin(event: LoginEvent) = log(event)
    fun logShare(event: ShareEvent) = log(event)
    fun logInvite(event: InviteEvent) = log(event)
    fun logPurchase(event: PurchaseEvent) = log(event)
    fun logStartCheckout(event: StartCheckoutEvent) = log(event)
    fun logAddToCart(event: AddToCartEvent) = log(event)

    private fun log(event: AnswersEvent) {
        synchronized(events) { events.add(event) }
    }

    companion object {
        private val instance = Answers()

        /**
         * Always hands back the one instance, where the Fabric kit first needed Fabric to be
         * initialized.
         */
        @JvmStatic
        fun getInstance() = instance
    }
}

abstract class AnswersEvent(val name: String) {
    val attributes = mutableMapOf<String, Any?>()

    /**
     * Keys and values are kept as given, nulls included, with none of the count or length limits
     * Answers put on attributes.
     */
    protected fun put(key: String, value: Any?) = apply { attributes[key] = value }
}

class CustomEvent(name: String) : AnswersEvent(name) {
    fun putCustomAttribute(key: String, value: String?) = apply { put(key, value) }
    fun putCustomAttribute(key: String, value: Number?) = apply { put(key, value) }
}

class SignUpEvent : AnswersEvent("signUp") {
    fun putMethod(method: String) = apply { put("method", method) }
    fun putSuccess(success: Boolean) = apply { put("success", success) }
}

class LoginEvent : AnswersEvent("login") {
    fun putMethod(method: String) = apply { put("method", method) }
    fun putSuccess(success: Boolean) = apply { put("success", success) }
}

class ShareEvent : AnswersEvent("share") {
    fun putMethod(method: String) = apply { put("method", method) }
}

class InviteEvent : AnswersEvent("invite") {
    fun putMethod(method: String) = apply { put("method", method) }
}

class PurchaseEvent : AnswersEvent("purchase") {
    fun putCurrency(currency: Currency) = apply { put("currency", currency) }
    fun putItemPrice(price: BigDecimal) = apply { put("itemPrice", price) }
    fun putItemId(id: String?) = apply { put("itemId", id) }
}

class StartCheckoutEvent : AnswersEvent("startCheckout")

class AddToCartEvent : AnswersEvent("addToCart") {
    fun putItemName(name: String) = apply { put("itemName", name) }
    fun putItemPrice(price: BigDecimal) = apply { put("itemPrice", price) }
}
