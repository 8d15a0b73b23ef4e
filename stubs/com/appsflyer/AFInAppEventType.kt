// Stand-in for AppsFlyer's event-name constants used by the app.
package com.appsflyer

object AFInAppEventType {
    const val ADD_TO_CART = "af_add_to_cart"
    const val PURCHASE = "af_purchase"
}
