/*
 * Base for download services that show a notification while they run. On Android 8.0 and later,
 * createChannel registers a low-importance channel. buildDownloadNotification posts to that same
 * channel by id, so the channel must exist before one of its notifications is shown. The companion
 * gives each subclass its own notification id and a shared five-minute interval for throttling
 * downloads.
 */
package info.obvobex.startrackwebservices.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import info.obvobex.startrackwebservices.R

abstract class NotificationDownloadService(name: String) : ForegroundIntentService(name) {

    override fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val name = getString(R.string.notification_channel_name)
            val description = getString(R.string.notification_channel_description)
            // The channel id here must be the same one the builder below uses, or the notification
            // is not linked to this channel.
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_DOWNLOAD_SYNC, name, NotificationManager.IMPORTANCE_LOW)
            channel.description = description
            channel.lightColor = ContextCompat.getColor(this, R.color.theme_blue_light)
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun buildDownloadNotification(titleResource: Int): Notification {
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_DOWNLOAD_SYNC)
            .setOngoing(true)
            .setContentTitle(getString(titleResource))
            .setSmallIcon(R.drawable.ic_round_download_24)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_onesignal_large_icon_default))
            .setColor(ContextCompat.getColor(this, R.color.theme_darkblue))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setProgress(0, 0, true)
            .build()
    }

    companion object {
        const val NOTIFICATION_CHANNEL_DOWNLOAD_SYNC = "download_sync_id"
        /**
         * Consecutive ids 8000 to 8005 keep each download's notification apart, for example
         * POIS_DOWNLOAD_ID is 8004.
         */
        const val JOBS_DOWNLOAD_ID = 8000
        const val JOB_STATUSES_DOWNLOAD_ID = JOBS_DOWNLOAD_ID + 1
        const val USERS_DOWNLOAD_ID = JOB_STATUSES_DOWNLOAD_ID + 1
        const val FORMS_DOWNLOAD_ID = USERS_DOWNLOAD_ID + 1
        const val POIS_DOWNLOAD_ID = FORMS_DOWNLOAD_ID + 1
        const val JOB_TYPES_DOWNLOAD_ID = POIS_DOWNLOAD_ID + 1
        /**
         * The interval in milliseconds: 1000 × 60 × 5 = 300,000.
         */
        @JvmStatic
        protected val FIVE_MINUTES = 1000L * 60 * 5
    }
}
