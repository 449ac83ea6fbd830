/*
 * Polls the server for alerts once a minute while the service is alive. It starts from the alerts
 * the app already holds, so those never cause a notification. Each fetch runs on the IO dispatcher
 * and then returns to the main thread. There it diffs ids against the last known set, broadcasts
 * an update inside the app's own package and notifies the new alerts. The next poll is always
 * scheduled from the handler after the fetch ends, so polls never overlap.
 */
package info.obvobex.startrackwebservices.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.SplashActivity
import info.obvobex.startrackwebservices.adapters.assetName
import info.obvobex.startrackwebservices.adapters.plainMessage
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Alert

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Polls the alerts while some screen is bound to it: keeps them in app.currentAlertList, broadcasts
 * REQUEST_ALERTS_UPDATE after each fetch, and posts a notification for the alerts that are new since the last one.
 */
class AlertsUpdateService : Service() {

    private val binder = AlertsBinder()
    /**
     * Uses the main looper, so the runnable and the coroutine's main-thread part both touch
     * knownAlertIds on one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The Job lets onDestroy cancel a fetch in flight, so it cannot schedule another poll after
     * the callbacks are removed.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private val alertsUpdateRunnable = Runnable { fetchAlerts() }

    /**
     * Ids of the alerts already seen; null until the first list is known, so old alerts are not notified.
     */
    private var knownAlertIds: Set<Long>? = null

    override fun onCreate() {
        super.onCreate()
        // If the app has no list yet, this stays null, and the first fetch only records ids
        // without notifying.
        knownAlertIds = (applicationContext as StartrackApp).currentAlertList?.map { it.id }?.toSet()
        createChannel()
        // The first fetch runs right away; later fetches are scheduled from fetchAlerts itself.
        handler.post(alertsUpdateRunnable)
    }

    override fun onDestroy() {
        // The pending poll is removed first, then any running fetch is cancelled.
        handler.removeCallbacks(alertsUpdateRunnable)
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder = binder

    inner class AlertsBinder : Binder()

    private fun fetchAlerts() {
        scope.launch {
            val app = applicationContext as StartrackApp
            // A null result, taken as a failed fetch, leaves knownAlertIds unchanged, so the
            // alerts are still diffed against the older set next time.
            val alerts = withContext(Dispatchers.IO) { app.api.getAlertsList(app, false) }
            if (alerts != null) {
                // For example, known {1, 2} and fetched {2, 3} give new [3], and the known set
                // becomes {2, 3}; alerts that drop out are forgotten.
                val newAlerts = knownAlertIds?.let { known -> alerts.filter { it.id !in known } } ?: emptyList()
                knownAlertIds = alerts.map { it.id }.toSet()
                // setPackage keeps the broadcast inside this app.
                app.sendBroadcast(Intent(getString(R.string.REQUEST_ALERTS_UPDATE)).setPackage(packageName))
                if (newAlerts.isNotEmpty()) notifyAlerts(app, newAlerts)
            }
            // polls again even after a failed fetch
            handler.postDelayed(alertsUpdateRunnable, UPDATE_TIME)
        }
    }

    /**
     * One notification for the new alerts; its tap opens the app on the alert, or on the list of them.
     */
    private fun notifyAlerts(app: StartrackApp, newAlerts: List<Alert>) {
        // CLEAR_TOP with NEW_TASK brings the app up from the service, which has no task of its
        // own.
        val intent = Intent(this, SplashActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("from_notification", true)
        val title: String
        val text: String
        // One alert goes in the extras with its asset name as the title; several go as a list with
        // a count.
        if (newAlerts.size == 1) {
            val alert = newAlerts[0]
            intent.putExtra("alert", alert)
            title = app.assetName(alert) ?: getString(R.string.alerts)
            text = alert.plainMessage()
        } else {
            intent.putParcelableArrayListExtra("alerts_list", ArrayList(newAlerts))
            title = getString(R.string.alerts)
            text = getString(R.string.new_alerts, newAlerts.size)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one PendingIntent
        // and replace its extras. FLAG_IMMUTABLE is required on recent Android versions.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_tab_bell)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(ALERTS_NOTIFICATION_ID, notification)
    }

    private fun createChannel() {
        // Channels exist only from Android O; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ALERTS, getString(R.string.alerts_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = getString(R.string.alerts_channel_description)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
    }

    companion object {
        /**
         * One minute between alert fetches.
         */
        const val UPDATE_TIME = 60 * 1000L
        /**
         * This id must match between the channel and the builder.
         */
        const val NOTIFICATION_CHANNEL_ALERTS = "alerts_id"
        const val ALERTS_NOTIFICATION_ID = 7000
    }
}
