package br.com.qualerio.progress.presentation.activity.login

import android.os.Handler
import android.view.View

/** shows loading on the clicked button and goes to main after a short delay
 *
 * @param activity: LoginChatActivity context
 * @param v: View of the clicked button
 */
class ConfigureGoToMainClickListener(
    val activity: LoginChatActivity,
    val v: View
) : View.OnClickListener {

    /**
     * Stores v, not the click argument, as the clicked button so the loader shows on that layout;
     * main opens 500 ms later.
     */
    override fun onClick(view: View?) {
        activity.clickedButtonLayout = v
        activity.showLoadingOnButton(true)
        Handler().postDelayed({
            activity.goToMain()
        }, 500)
    }
}
