/*
 * Shows and refreshes one workout notification per helper instance. createNotification must run
 * first: it builds the NotificationCompat.Builder, fetches the NotificationManager, registers a
 * silent high-importance channel on Android O and later, and posts the notification.
 * updateNotification then rewrites the text and reposts it under the same id. destroyNotification
 * cancels it and blocks further updates until createNotification is called again.
 */
package br.com.qualerio.progress.util

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import br.com.qualerio.progress.R

class TrainingNotificationHelper(private val context: Context) {
    /**
     * Both ids come from the construction time, so each instance gets its own channel and
     * notification id. toInt keeps only the low 32 bits of the millisecond count, so the id may be
     * negative.
     */
    private val NOTIFICATION_CHANNEL_ID = System.currentTimeMillis().toString()
    private val NOTIFICATION_ID = System.currentTimeMillis().toInt()
    private var notificationManager: NotificationManager? = null
    private var builder: NotificationCompat.Builder? = null
    private var isDestroyed = false

    val notification: Notification?
        get() = this.builder?.build()

    val id: Int
        get() = NOTIFICATION_ID

    private fun setIntentToOpen(activityToOpen: Activity): PendingIntent {
        val notificationIntent = Intent(context, activityToOpen.javaClass)
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_MUTABLE)
    }


    fun createNotification(exerciseName: String, activityToOpen: Activity) {
        this.builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_onesignal_default)
            .setContentTitle(exerciseName)
            .setContentText("")
            .setVibrate(longArrayOf(0))
            .setOngoing(false)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(this.setIntentToOpen(activityToOpen))

        this.notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A vibration pattern of a single zero and a null sound keep the channel quiet despite
            // IMPORTANCE_HIGH.
            val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "Numee", NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.enableLights(false)
            notificationChannel.enableVibration(true)
            notificationChannel.vibrationPattern = longArrayOf(0)
            notificationChannel.setSound(null, null)

            assert(this.notificationManager != null)
            builder?.setChannelId(NOTIFICATION_CHANNEL_ID)
            this.notificationManager?.createNotificationChannel(notificationChannel)
        }

        assert(this.notificationManager != null)
        this.notificationManager?.notify(NOTIFICATION_ID, builder?.build())
        isDestroyed = false
    }

    fun updateNotification(time: String, points: String, name: String? = null) {
        // Does nothing before createNotification. For example, time "05:00" and points "12" show
        // as "05:00 - 12".
        if (this.notificationManager != null && this.builder != null && !isDestroyed) {
            name?.let { builder?.setContentTitle(it) }
            this.builder?.setContentText(time.plus(" - ").plus(points))
            this.builder?.setWhen(System.currentTimeMillis())
            this.notificationManager?.notify(NOTIFICATION_ID, builder?.build())

        } else if (isDestroyed) {
            // After destroy, each further update only cancels again, so a late timer tick cannot
            // bring the notification back.
            this.destroyNotification()
        }
    }

    fun destroyNotification() {
        isDestroyed = true

        this.notification?.contentIntent = null
        this.notificationManager?.cancel(NOTIFICATION_ID)
    }
}
