/*
 * Shows a validation error as a chat message on the UI thread. It adds the message directly
 * through addMessage instead of messageToAdd and does not request a next step.
 */
package br.com.qualerio.progress.presentation.activity.login

import br.com.qualerio.progress.data.model.ChatMessage

class TextInputErrorRunnable(val click: TextInputClickListener, val error: String) : Runnable {
  override fun run() {
    click.activity.runOnUiThread {
      click.activity.addMessage(ChatMessage(0, error, System.currentTimeMillis(), System.currentTimeMillis(), System.currentTimeMillis()))

    }
  }


}
