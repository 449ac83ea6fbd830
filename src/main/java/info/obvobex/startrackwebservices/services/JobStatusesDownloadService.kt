/*
 * Refreshes job statuses from a service that shows a download notification. exec decides whether
 * to start the service, and onHandleIntent fetches and updates the statuses through the app's
 * repository. The repository's lastUpdateTimestamp is state shared by both: exec reads it to skip
 * starts within a minute of the last refresh, and onHandleIntent writes it only after a successful
 * fetch.
 */
package info.obvobex.startrackwebservices.services

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import kotlinx.coroutines.runBlocking
import org.jetbrains.anko.intentFor

class JobStatusesDownloadService : NotificationDownloadService(TAG) {

    override fun getNotificationId(): Int = NOTIFICATION_ID

    override fun buildNotification(): Notification = buildDownloadNotification(R.string.downloading_job_statuses)

    @Deprecated("Deprecated in Java")
    override fun onHandleIntent(intent: Intent?) {
        Log.d("DownloadService", "JobStatusesDownloadService started")

        // Taken before the fetch, so the stored time marks when this refresh began rather than
        // when it finished.
        val startTimestamp = System.currentTimeMillis()
        val jobStatusesRepository = (applicationContext as StartrackApp).jobStatusesRepository

        // runBlocking holds this handler until the suspending fetch completes.
        runBlocking {
            if (jobStatusesRepository.fetchAndUpdateJobStatuses(this@JobStatusesDownloadService)) {
                jobStatusesRepository.lastUpdateTimestamp = startTimestamp
            }
        }
    }

    companion object {
        private const val NOTIFICATION_ID = 8001

        private const val TAG = "JobStatusesDownloadService"

        private const val ONE_MINUTE = 60 * 1000L

        fun exec(context: Context, force: Boolean = false) {
            val lastUpdateTimestamp =
                (context.applicationContext as StartrackApp).jobStatusesRepository.lastUpdateTimestamp
            val now = System.currentTimeMillis()
            // E.g. with a refresh stamped 40 s ago, the call is skipped unless force is true; at
            // 60 s or more the service starts.
            if (force || (now - lastUpdateTimestamp >= ONE_MINUTE)) {
                ContextCompat.startForegroundService(context, context.intentFor<JobStatusesDownloadService>())
            } else {
                Log.d("DownloadService", "JobStatusesDownloadService skipped")
            }
        }
    }

}
