/*
 * Handles a manual restart of the login chat. For a volatile session it turns the close icon into
 * a back arrow and shows the quit message. Otherwise it offers a discard dialog. Discarding clears
 * the pending message, the input field, queued handler work and stored auth, then restarts from
 * initState after the Google Fit logout completes.
 */
package br.com.qualerio.progress.presentation.activity.login

import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.preferences.AuthPreferences
import br.com.qualerio.progress.util.GoogleFitManager
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog

/** determines action to be taken on manual restarts
 *
 * @param activity: LoginChatActivity context
 */
class RestartButtonClickListener(
    val activity: LoginChatActivity
) : View.OnClickListener {

    override fun onClick(view: View?) {
        if (activity.isVolatile) {
            activity.findViewById<ImageButton>(R.id.imgBtnClose)
                .setImageResource(R.drawable.ic_arrow_back)
            activity.showQuitMessage()
        } else SafeMaterialDialog(activity)?.run {
            title(R.string.login_chat_discard)
            positiveButton(R.string.discard) {
                // clears the pending chat state and restarts the flow after signing out of Google Fit
                findViewById<RelativeLayout>(R.id.footerView)?.removeAllViews()
                activity.messageToAdd = null
                activity.loginChatEditText = null
                // A null token removes every queued callback and message, so no scheduled chat
                // message is shown after the reset.
                activity.messagesHandler?.removeCallbacksAndMessages(null)
                AuthPreferences.clear()
                GoogleFitManager.logout(activity) {
                    // Restarting inside the logout callback means the new flow begins only after
                    // Google Fit sign-out finishes.
                    activity.startFromBeginning(activity.initState)
                }
            }
            negativeButton(R.string.cancel) {
                it.dismiss()
            }
            show()
        }
    }
}
