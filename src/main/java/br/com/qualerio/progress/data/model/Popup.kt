/*
 * Holds the style, text, button labels, deep links and image of one popup, plus a seen flag; being
 * Serializable, it can be written out as a whole object.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

data class Popup (
        var style: String,
        var title: String,
        var text: String,
        var key: String,
        var seen: Boolean,
        var shareable: Boolean? = null, // Indicates whether the user can share
        var cancelable: Boolean? = null, // Indicates whether the user can cancel
        var positiveThreshold: Int? = null,
        var textButtonPositive: String? = null,
        var textButtonNegative: String? = null,
        var deepLinkPositive: String? = null,
        var deepLinkNegative: String? = null,
        var imageUrl: String = "" // Image URL
) : Serializable {

    companion object {
        @JvmField
        var POP_UP_SERIAL: String = "POPUP"

        @JvmField
        var POP_UP_ARRAY_SERIAL: String = "POPUP_ARRAY"
    }

}
