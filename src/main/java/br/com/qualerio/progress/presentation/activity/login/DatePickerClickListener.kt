/*
 * Submits a date chosen on a DatePicker as the chat answer. After marking rootView as the clicked
 * button and showing loading, it waits 500 ms. Then, on the UI thread, it sets messageToAdd from
 * the TextView's text, stores the formatted date as the answer and calls requestNextStep.
 */
package br.com.qualerio.progress.presentation.activity.login

import android.os.Handler
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import br.com.qualerio.progress.data.model.ChatMessage

class DatePickerClickListener(
    val activity: LoginChatActivity,
    val rootView: View,
    val datePicker: DatePicker,
    val text: TextView
) : View.OnClickListener {

    override fun onClick(view: View?) {
        activity.clickedButtonLayout = rootView
        activity.showLoadingOnButton(true)
        Handler().postDelayed({
            activity.run {
                runOnUiThread {
                    with(datePicker) {
                        // DatePicker months start at 0, so dayOfMonth 5 with month 0 gives "5/1/"
                        // plus the year, with no zero padding.
                        val date = "$dayOfMonth/${month + 1}/$year"
                        messageToAdd = ChatMessage(
                            1,
                            text.text.toString(),
                            System.currentTimeMillis(),
                            System.currentTimeMillis(),
                            System.currentTimeMillis()
                        )
                        requestData.message.answer = date
                        requestNextStep()
                    }
                }
            }
        }, 500)
    }
}
