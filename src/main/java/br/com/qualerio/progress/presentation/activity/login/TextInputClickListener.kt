/*
 * Handles a send tap on a LoginChatEditText. A validation error is echoed back as a chat message,
 * and valid non-blank text is sent as the answer. Both paths store the edit text on the activity
 * and show loading first, then act after 500 ms.
 */
package br.com.qualerio.progress.presentation.activity.login

import android.os.Handler
import android.view.View

import br.com.qualerio.progress.presentation.view.dialog.LoginChatEditText

class TextInputClickListener(val activity: LoginChatActivity, val editText: LoginChatEditText) : View.OnClickListener {
  override fun onClick(v: View?) {
    val validationError = editText.getValidationError()
    // An empty string means the input is valid, and any other string is the error to show.
    if (validationError != "") {
      //show error
      activity.loginChatEditText = editText
      editText.enableDisableLoading()
      Handler().postDelayed(TextInputErrorRunnable(this, validationError), 500)

    } else {
      val textInput = editText.edtMessage.text.toString()
      // Blank input does nothing at all, with no loading and no delay. For example, "  " trims to
      // "" and is dropped.
      if (textInput.trim() != "") {
        // add messageToAdd
        activity.loginChatEditText = editText
        editText.enableDisableLoading()
        Handler().postDelayed(TextInputAnswerRunnable(this,textInput), 500)
      }
    }
  }
}
