/*
 * Acts as the callback a MaterialDialog invokes with itself. It retitles the captured showDialog
 * with the ok string, then recovers the login chat. With a pending messageToAdd it asks for the
 * password again or signs out of Google Fit; with none it calls performCall on the presenter
 * again.
 */
package br.com.qualerio.progress.presentation.activity.login

import br.com.qualerio.progress.R
import br.com.qualerio.progress.util.GoogleFitManager
import com.afollestad.materialdialogs.MaterialDialog

class RequestErrorDialogAction(
    private val showDialog: MaterialDialog,
    private val activity: LoginChatActivity
) : (MaterialDialog) -> Unit {

    override fun invoke(dialog: MaterialDialog) {
        showDialog.title(R.string.ok)
        if (activity.messageToAdd != null) {
            // password steps ask for the password again, other steps reset the Google Fit sign-in
            if (activity.requestData.message.type == "password") activity.showPasswordInput()
            else GoogleFitManager.logout(activity) {
                // messageToAdd is read with ?. because this runs later, in the logout callback,
                // and the property may have become null by then.
                activity.messageToAdd?.loadTimestamp = System.currentTimeMillis()
                activity.showLoadingOnButton(false)
                activity.loginChatEditText?.enableDisableLoading()
            }
        } else {
            // starts new request
            activity.presenter.performCall()
        }
    }
}
