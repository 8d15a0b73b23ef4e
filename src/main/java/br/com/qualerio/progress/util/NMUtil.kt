package br.com.qualerio.progress.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings

import androidx.appcompat.app.AlertDialog

import br.com.qualerio.progress.R
import br.com.qualerio.progress.WorkoutApplication
import br.com.qualerio.progress.util.extensions.normalizeToLowerCase

import com.google.android.material.snackbar.Snackbar

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object NMUtil {

    /**
     * What a dialog or snackbar button runs.
     */
    interface ActionListener {
        fun onAction()
    }

    @JvmStatic
    fun isOnline(): Boolean {
        val manager = WorkoutApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * A message with an OK button, which runs listener. Nothing is shown without an activity.
     */
    @JvmStatic
    @JvmOverloads
    fun alert(activity: Activity?, message: String, listener: ActionListener? = null) {
        AlertDialog.Builder(activity ?: return)
            .setMessage(message)
            .setPositiveButton(R.string.ok) { _, _ -> listener?.onAction() }
            .show()
    }

    @JvmStatic
    fun snack(activity: Activity, message: String, actionText: String, duration: Int, listener: ActionListener) {
        Snackbar.make(activity.findViewById(android.R.id.content), message, duration)
            .setAction(actionText) { listener.onAction() }
            .show()
    }

    @JvmStatic
    fun openAppSettings(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
        )
    }

    /**
     * The whole minutes of a duration in seconds, e.g. 150 gives "2 min".
     */
    @JvmStatic
    fun formatDurationSecondsToMinutes(seconds: Number): String =
        WorkoutApplication.context.getString(R.string.min_mask, seconds.toLong() / 60)

    /**
     * The date as the tracking events send it, e.g. "2020-03-05".
     */
    @JvmStatic
    fun dateFormat(date: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)

    /**
     * The date in the user's short locale form; all times of one day give the same text.
     */
    @JvmStatic
    fun dateFormatLocaleUser(date: Date): String = DateFormat.getDateInstance(DateFormat.SHORT).format(date)

    /**
     * Reads a UTC date in the API's form (R.string.date_mask_param_utc).
     */
    @JvmStatic
    fun dateFromService(date: String): Date? =
        SimpleDateFormat(WorkoutApplication.context.getString(R.string.date_mask_param_utc), Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse(date)

    /**
     * The decoded query parameters of a URL; a parameter without a value maps to "".
     */
    @JvmStatic
    fun splitQuery(url: String?): Map<String, String> {
        val uri = Uri.parse(url ?: return emptyMap())
        return uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" }
    }

    @JvmStatic
    fun getDeviceId(): String =
        Settings.Secure.getString(WorkoutApplication.context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /**
     * An analytics name, e.g. "Treino Avançado!" gives "treino_avancado".
     */
    @JvmStatic
    fun slug(text: String): String = text.normalizeToLowerCase("_")
}
