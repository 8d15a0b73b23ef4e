/*
 * On click, marks v as the activity's clicked button and shows its loading state. After 500 ms it
 * hands itself to GoogleFitAnswerDelayRunnable, which later reads text and answerKey from it.
 */
package br.com.qualerio.progress.presentation.activity.login

import android.os.Handler
import android.view.View
import android.view.ViewGroup

class GoogleFitAnswerClickListener(val v: View, val text: String, val answerKey: String, val activity: LoginChatActivity, val rootViewLayout: ViewGroup) : View.OnClickListener {
  override fun onClick(view: View?) {
    activity.clickedButtonLayout = v
    activity.showLoadingOnButton(true)
    Handler().postDelayed(GoogleFitAnswerDelayRunnable(this), 500)

  }
}
