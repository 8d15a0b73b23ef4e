package br.com.qualerio.progress.presentation.activity.login

import br.com.qualerio.progress.data.model.ChatMessage

/** handles message to be added
 *
 * @param activity: LoginChatActivity context to add the message
 * @param message: String message to be added
 */
class HandleMessageRunnable(
    val activity: LoginChatActivity,
    val message: String
) : Runnable {

    override fun run() {
        // run may be called from a handler thread, so the view update is posted to the UI thread.
        activity.runOnUiThread {
            // The three timestamps are read separately, so they can differ by a millisecond.
            activity.addMessage(
                ChatMessage(
                    0,
                    message,
                    System.currentTimeMillis(),
                    System.currentTimeMillis(),
                    System.currentTimeMillis()
                )
            )
        }
    }
}
