/*
 * Asks for a remote config id in a material dialog when a debug row is tapped. It then opens the
 * "remote_subscription/<id>/teste" route with that id.
 */
package br.com.qualerio.progress.presentation.fragments

import android.view.View

import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog

import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.input.input

internal class DebugInAppRowListener(private val fragment: SettingsFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        SafeMaterialDialog(fragment.activity)?.show {
            title(text = "Testar Tela de Inapp")
            // With allowEmpty = false the positive button stays disabled while the field is empty.
            // With waitForPositiveButton = true the text is read only when that button is pressed.
            input(hint = "RemoteConfig Id", waitForPositiveButton = true, allowEmpty = false)

            positiveButton {
                // The field's text is placed straight into the route, so the id abc gives
                // "remote_subscription/abc/teste".
                val configId = it.getInputField().text
                Router.route(
                    fragment.activity,
                    "remote_subscription/$configId/teste"
                )
            }
            negativeButton()
        }
    }
}
