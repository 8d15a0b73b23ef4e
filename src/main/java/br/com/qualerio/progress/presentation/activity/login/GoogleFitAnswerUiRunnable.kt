/*
 * Completes a Google Fit answer on the UI thread. It stages the chosen text as the user's chat
 * message and stores answerKey as the request answer, then asks the activity for the next step.
 */
package br.com.qualerio.progress.presentation.activity.login

import br.com.qualerio.progress.data.model.ChatMessage

class GoogleFitAnswerUiRunnable(val delay: GoogleFitAnswerDelayRunnable) : Runnable {
  override fun run() {
    //add in answer message
    delay.click.activity.messageToAdd = ChatMessage(1, delay.click.text, System.currentTimeMillis(), System.currentTimeMillis(), System.currentTimeMillis())

    delay.click.activity.requestData.message.answer = delay.click.answerKey
    delay.click.activity.requestNextStep()

  }
}
