/*
 * Packs popups into a Bundle and routes to the "popup" screen; a single Popup goes under
 * POP_UP_SERIAL and a list under POP_UP_ARRAY_SERIAL, so the two calls are told apart by key.
 */
package br.com.qualerio.progress.util

import android.app.Activity
import android.os.Bundle
import br.com.qualerio.progress.data.model.Popup
import br.com.qualerio.progress.presentation.router.Router
import java.io.Serializable

class PopupManager {

    companion object {
        fun showPopUp(activity: Activity, popup: Popup) {
            val bundle = Bundle()
            bundle.putSerializable(Popup.POP_UP_SERIAL, popup)
            Router.route(activity, "popup", bundle)
        }

        fun showPopUps(activity: Activity, popups: List<Popup>) {
            // An empty list routes nowhere.
            if (popups.isNotEmpty()) {
                val bundle = Bundle()
                bundle.putSerializable(Popup.POP_UP_ARRAY_SERIAL, popups as Serializable)
                Router.route(activity, "popup", bundle)
            }
        }
    }
}
