/*
 * Shows a spinner date picker in a dialog and converts dates to and from dd/MM/yyyy strings.
 * showDateSpinner sets the picker's bounds and starts it from the initial string. It keeps a
 * preview label in step with the picker and gives the formatted date and the dialog to onResult
 * when OK is pressed; the caller decides whether to dismiss the dialog. The getDateFormatted
 * overloads produce that string from picker values or a Calendar. stringToCalendar parses it back.
 */
package br.com.qualerio.progress.util.valuespicker

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.TextView
import br.com.qualerio.progress.R
import br.com.qualerio.progress.util.extensions.SafeMaterialDialog
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

fun showDateSpinner(
    activity: Activity?, initialDate: String,
    minDateToday: Boolean = false,
    maxDateToday: Boolean = false,
    minDate: Long? = null,
    maxDate: Long? = null,
    onResult: (String, MaterialDialog?) -> Unit
) {
    // No dialog is shown and onResult is never called for a missing or finishing activity.
    if (activity == null || activity.isFinishing) return

    val layoutInflater =
        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val view = layoutInflater.inflate(R.layout.footer_login_date_picker, null)

    val okBtn = view.findViewById<Button>(R.id.okBtn)
    val datePreviewView = view.findViewById<TextView>(R.id.datePreviewView)
    val spinnerDatePicker = view.findViewById<DatePicker>(R.id.date_picker)
    // the layout is also the login chat's footer, whose button row this dialog does not use
    view.findViewById<View>(R.id.buttonLayoutDatePicker).visibility = View.GONE

    // This can give null; the picker is still set up, and onResult then gets null as the dialog.
    val datePickerDialog = SafeMaterialDialog(activity)?.apply {
        title(R.string.select_the_date)
        customView(view = view)
        show()
    }

    // An explicit maxDate wins. Without it, maxDateToday keeps the bound at the present moment,
    // and otherwise the bound is 100 years ahead.
    var calendarMax = Calendar.getInstance()
    if (maxDate != null) {
        calendarMax.timeInMillis = maxDate
    } else if (!maxDateToday) {
        calendarMax.add(Calendar.YEAR, 100)
    }
    spinnerDatePicker.maxDate = (calendarMax.timeInMillis)

    // Uses the same order for the lower bound: minDate, then now if minDateToday is set, otherwise
    // 100 years back.
    var calendarMin = Calendar.getInstance()
    if (minDate != null) {
        calendarMin.timeInMillis = minDate
    } else if (!minDateToday) {
        calendarMin.add(Calendar.YEAR, -100)
    }
    spinnerDatePicker.minDate = (calendarMin.timeInMillis)

    var currentDay: Int
    var currentYear: Int
    var currentMonth: Int

    if (initialDate.isEmpty()) {
        val calendar = Calendar.getInstance()
        currentDay = calendar.get(Calendar.DAY_OF_MONTH)
        currentMonth = calendar.get(Calendar.MONTH)
        currentYear = calendar.get(Calendar.YEAR)
    } else {
        // initialDate is expected as dd/MM/yyyy
        val normalizedDate = initialDate.replace("/","")
        // After the slashes are removed, characters 0–1 are the day and 2–3 the month. The month
        // is lowered by 1 because DatePicker months start at zero, and the rest is the year. A
        // string in any other shape fails here.
        currentDay = normalizedDate.substring(0, 2).toInt()
        currentMonth = normalizedDate.substring(2, 4).toInt() - 1
        currentYear = normalizedDate.substring(4).toInt()
    }

    // DatePicker gives zero-based months, so month + 1 keeps the preview in the same 1-based form
    // as the string.
    spinnerDatePicker
        .init(currentYear, currentMonth, currentDay) { _, year, month, day ->
            datePreviewView.text = getDateFormatted(day, month + 1, year)
        }

    // The value comes from the picker's current state, not from the preview label.
    okBtn.setOnClickListener {
        val selectedDay = spinnerDatePicker.dayOfMonth
        val selectedMonth = spinnerDatePicker.month + 1
        val selectedYear = spinnerDatePicker.year

        val formattedDate = getDateFormatted(selectedDay, selectedMonth, selectedYear)

        onResult(formattedDate, datePickerDialog)
    }

    // The init listener fires only on changes, so the preview is filled here for the starting
    // value.
    datePreviewView.text =
        getDateFormatted(spinnerDatePicker.dayOfMonth, spinnerDatePicker.month + 1, spinnerDatePicker.year)

}

/**
 * The month must be 1-based. Day and month are padded to two digits, and the year is not padded.
 */
fun getDateFormatted(day: Int, month: Int, year: Int): String =
    "${String.format("%02d", day)}/${String.format("%02d", month)}/$year"

fun getDateFormatted(calendar: Calendar): String {
    val day = calendar.get(Calendar.DAY_OF_MONTH)
    // Calendar months start at zero, so 1 is added to match the other overload.
    val month = calendar.get(Calendar.MONTH) + 1
    val year = calendar.get(Calendar.YEAR)
    return "${String.format("%02d", day)}/${String.format("%02d", month)}/$year"
}

fun stringToCalendar(dateString: String, minIsToday: Boolean = false): Calendar {
    val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
    val newCalendar = Calendar.getInstance()
    val now = Calendar.getInstance()
    try {
        // A string that cannot be parsed falls back to the current moment.
        newCalendar.time = dateFormat.parse(dateString)
    }catch (p: ParseException){
        newCalendar.time = now.time
    }
    val mills = newCalendar.timeInMillis
    // A parsed date lands at midnight, so with minIsToday even today's own date is earlier than
    // now and gets replaced by the current moment.
    if(mills < now.timeInMillis && minIsToday) {
        return now
    }else {
        return newCalendar
    }

}
