/*
 * Runs after the 500 ms delay set by TextInputClickListener. On the UI thread it stages the answer
 * as the user's chat message, stores it in the request and asks for the next step.
 */
package br.com.qualerio.progress.presentation.activity.login

import br.com.qualerio.progress.data.model.ChatMessage

class TextInputAnswerRunnable(val click: TextInputClickListener, val answer: String) : Runnable {
  override fun run() {
    click.activity.runOnUiThread {
      click.activity.messageToAdd = ChatMessage(1, answer, System.currentTimeMillis(), System.currentTimeMillis(), System.currentTimeMillis())

      // The answer is the text as typed, not trimmed.
      click.activity.requestData.message.answer = answer
      click.activity.requestNextStep()
    }
  }
}
