/*
 * Follows the same steps as GoogleFitAnswerClickListener but carries no answer text: it marks v as
 * clicked, shows loading and runs GoogleFitButtonDelayRunnable after 500 ms.
 */
package br.com.qualerio.progress.presentation.activity.login

import android.os.Handler
import android.view.View
import android.view.ViewGroup

class GoogleFitButtonClickListener(val v: View, val activity: LoginChatActivity, val rootViewLayout: ViewGroup) : View.OnClickListener {
  override fun onClick(view: View?) {
    activity.clickedButtonLayout = v
    activity.showLoadingOnButton(true)
    Handler().postDelayed(GoogleFitButtonDelayRunnable(this), 500)

  }
}
