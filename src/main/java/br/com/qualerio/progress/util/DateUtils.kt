package br.com.qualerio.progress.util

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {

    /**
     * A stopwatch reading, e.g. 3723000 ms gives "01:02:03".
     */
    fun getDurationBreakdown(millis: Long): String {
        val seconds = millis / 1000
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    /**
     * Minutes and seconds only, e.g. 95000 ms gives "01:35".
     */
    fun getDurationBreakdownMinutes(millis: Long): String {
        val seconds = millis / 1000
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }

    /**
     * The time of day, e.g. "14:05".
     */
    fun millisToSimpleTime(millis: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))

    fun getFormatedDateFromMillis(millis: Long): String = DateFormat.getDateInstance(DateFormat.SHORT).format(Date(millis))

    fun getDayofTheYear(millis: Long): Int = Calendar.getInstance().apply { timeInMillis = millis }.get(Calendar.DAY_OF_YEAR)

    /**
     * The date and time that session requests carry, e.g. "2020-03-05 14:05:09".
     */
    fun millisToMySQLDate(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(millis))
}
