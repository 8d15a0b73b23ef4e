/*
 * Once the delay ends, forwards the click to GoogleFitAnswerUiRunnable on the activity's UI
 * thread.
 */
package br.com.qualerio.progress.presentation.activity.login

class GoogleFitAnswerDelayRunnable(val click: GoogleFitAnswerClickListener) : Runnable {
  override fun run() {

    click.activity.runOnUiThread(GoogleFitAnswerUiRunnable(this))


  }
}
