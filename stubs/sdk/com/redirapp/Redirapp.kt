// Stand-in for the Redirapp SDK (no server here): keeps the logged purchases (price, currency, sku) in memory.
package sdk.com.redirapp

object Redirapp {
    val purchases = mutableListOf<Triple<Double, String?, String?>>()

    @JvmStatic
    fun logPurchase(price: Double, currency: String?, sku: String?) {
        purchases.add(Triple(price, currency, sku))
    }
}
