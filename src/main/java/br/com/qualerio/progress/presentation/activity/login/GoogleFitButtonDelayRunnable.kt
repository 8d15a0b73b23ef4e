package br.com.qualerio.progress.presentation.activity.login

/**
 * Runs after the "yes" tap on the Google Fit step: asks for the Google Fit connection. The answer
 * is sent from onActivityResult once the user has granted it.
 */
class GoogleFitButtonDelayRunnable(val click: GoogleFitButtonClickListener) : Runnable {
  override fun run() {
    ShowGoogleFitAnswersRunnable(click.activity).run()
  }
}
