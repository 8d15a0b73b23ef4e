package br.com.qualerio.progress.presentation.activity.login

import android.widget.Toast
import br.com.qualerio.progress.R
import br.com.qualerio.progress.util.GoogleFitManager

/** connects with Google Fit on the UI thread, showing an error toast on failure
 *
 * @param activity: LoginChatActivity
 */
class ShowGoogleFitAnswersRunnable(val activity: LoginChatActivity) : Runnable {

    override fun run() {
        activity.runOnUiThread {
            // The lambda runs on connection failure, hiding the button loader and showing a long
            // toast.
            GoogleFitManager.connectWithGoogleFitnessData(activity) {
                activity.showLoadingOnButton(false)
                Toast.makeText(
                    activity, activity.resources.getString(R.string.failed_google_fit),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
