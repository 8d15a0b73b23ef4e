/*
 * Holds an earned badge that converts into a Popup.
 */
package br.com.qualerio.progress.data.model

data class Badge(
    var id: String,
    var title: String,
    var text: String,
    var key: String,
    var seen: Boolean,
    var shareable: Boolean?,
    var cancelable: Boolean?,
    var imageUrl: String,
    var achievedAt: String) {

    /**
     * id and achievedAt are not passed on, and the first argument fixes the popup kind as badge.
     */
    fun toPopup(): Popup {
        return Popup("badge", title, text, key, seen, shareable, cancelable, imageUrl = imageUrl)
    }

}
