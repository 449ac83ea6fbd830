/*
 * Runs an IntentService's work as a foreground service with a notification supplied by the
 * subclass. onCreate creates the channel before any notification is built. Each start call
 * promotes the service to the foreground before handing the intent to the IntentService worker.
 * onDestroy, which runs when the queue is empty, removes the notification.
 */
package info.obvobex.startrackwebservices.services

import android.app.IntentService
import android.app.Notification
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.ServiceCompat

/**
 * An [IntentService] that runs in the foreground: it shows its notification as soon as it is
 * started (as a service started with startForegroundService must) and removes it when the work is
 * done.
 */
@Suppress("DEPRECATION")
abstract class ForegroundIntentService(name: String) : IntentService(name) {

    /** Creates the notification channel the notification is posted on. */
    abstract fun createChannel()

    /**
     * Built on the channel from createChannel.
     */
    abstract fun buildNotification(): Notification

    /**
     * The same id on every start, so each start re-posts one notification.
     */
    abstract fun getNotificationId(): Int

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The data-sync type is passed only from Android Q; below Q the type is 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        // This runs before super so the service is in the foreground before its work is queued.
        ServiceCompat.startForeground(this, getNotificationId(), buildNotification(), type)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
