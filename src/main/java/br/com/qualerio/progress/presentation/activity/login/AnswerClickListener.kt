/*
 * Turns a tap on an answer button into the user's reply in the login chat. It marks the button on
 * the activity and shows its loading state. After 500 ms, on the UI thread, it sets messageToAdd
 * from the button text and puts the key in the request answer before calling requestNextStep.
 */
package br.com.qualerio.progress.presentation.activity.login

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import br.com.qualerio.progress.data.model.ChatMessage

class AnswerClickListener(
    val v: View,
    val text: String,
    val key: String,
    val activity: LoginChatActivity,
    val rootViewLayout: ViewGroup
) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        activity.clickedButtonLayout = v
        activity.showLoadingOnButton(true)
        Handler().postDelayed({
            activity.run {
                runOnUiThread {
                    messageToAdd = ChatMessage(
                        1,
                        text,
                        System.currentTimeMillis(),
                        System.currentTimeMillis(),
                        System.currentTimeMillis()
                    )
                    // The request carries the key, while the chat message shows the text.
                    requestData.message.answer = key
                    requestNextStep()
                }
            }
        }, 500)
    }
}
