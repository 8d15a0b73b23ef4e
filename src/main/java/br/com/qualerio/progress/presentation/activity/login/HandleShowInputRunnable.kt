package br.com.qualerio.progress.presentation.activity.login

/** handles input show runnable
 *
 * @param activity: LoginChatActivity
 */
class HandleShowInputRunnable(
    val activity: LoginChatActivity
) : Runnable {

    override fun run() {
        // Posts to the UI thread, since the runnable may run elsewhere.
        activity.runOnUiThread { activity.showInput() }
    }

}
