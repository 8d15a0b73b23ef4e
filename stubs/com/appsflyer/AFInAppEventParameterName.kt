// Stand-in for AppsFlyer's event-parameter constants used by the app.
package com.appsflyer

/**
 * Holds the AppsFlyer event parameter key strings that the app passes with tracked events.
 */
object AFInAppEventParameterName {
    const val CONTENT_ID = "af_content_id"
    const val CURRENCY = "af_currency"
    const val DATE_A = "af_date_a"
    const val DESCRIPTION = "af_description"
    const val DESTINATION_A = "af_destination_a"
    const val PAYMENT_INFO_AVAILABLE = "af_payment_info_available"
    const val PRICE = "af_price"
    const val REGISTRATION_METHOD = "af_registration_method"
    const val REGSITRATION_METHOD = "af_registration_method"
    const val REVENUE = "af_revenue"
    const val VALIDATED = "af_validated"
}
