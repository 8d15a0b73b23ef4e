package br.com.qualerio.progress.presentation.view

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Both read a date in the API's form (R.string.date_mask_param_utc), the way
 * ChatMessageViewModelMapper does, and write it in the user's short locale form.
 */
private fun parseApiDate(date: String): Date =
    SimpleDateFormat(WorkoutApplication.context.getString(R.string.date_mask_param_utc), Locale.getDefault()).parse(date)!!

fun dateStringToDate(date: String): String = DateFormat.getDateInstance(DateFormat.SHORT).format(parseApiDate(date))

fun dateStringToTime(date: String): String = DateFormat.getTimeInstance(DateFormat.SHORT).format(parseApiDate(date))
