/*
 * Refreshes job types from a service that shows a download notification. exec throttles starts
 * against the repository's last update timestamp with a five-minute window. onHandleIntent fetches
 * the types from the jobs API, converts each with toJobType and hands the list to the types
 * repository. The timestamp is written only when the fetch yields data, so errors, which are
 * logged to crash reporting and Timber, leave it as it was.
 */
package info.obvobex.startrackwebservices.services

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.CrashReporting
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.db.toJobType
import info.obvobex.startrackwebservices.http.jobs.AppApiJobsRepository
import kotlinx.coroutines.runBlocking
import org.jetbrains.anko.intentFor
import timber.log.Timber

class JobTypesDownloadService : NotificationDownloadService("JobTypesDownloadService") {

    override fun getNotificationId(): Int = NOTIFICATION_ID

    override fun buildNotification(): Notification = buildDownloadNotification(R.string.downloading_job_types)

    @Deprecated("Deprecated in Java")
    override fun onHandleIntent(intent: Intent?) {
        Log.d(TAG, "JobTypesDownloadService started")

        val startTimestamp = System.currentTimeMillis()
        val jobTypesRepository = (applicationContext as StartrackApp).jobTypesRepository
        val apiJobsRepository: AppApiJobsRepository = (applicationContext as StartrackApp).apiJobsRepository

        runBlocking {

            // Any exception from fetchTypes becomes null, so a failed request ends the handler
            // without an update instead of propagating out of the service.
            val job = try {
                apiJobsRepository.fetchTypes().data
            } catch (e: Exception) {
                CrashReporting.log(e)
                Timber.e(e, "Failed to fetch job types ")
                null
            }
            // A null data field and a caught failure both skip the update; an empty list is still
            // passed to updateJobTypes and sets the timestamp.
            val jobTypes = job?.map { it.toJobType() }
            jobTypes?.let {
                jobTypesRepository.updateJobTypes(it)
                // Uses the time taken before the fetch began, not the time the update finished.
                jobTypesRepository.setLastUpdateTimestamp(startTimestamp)
            }
        }
    }


    companion object {
        private const val NOTIFICATION_ID = 8005

        private const val TAG = "DownloadService"

        private const val FIVE_MINUTES = 5 * 60 * 1000L

        fun exec(context: Context, force: Boolean = false) {
            val lastUpdateTimestamp =
                (context.applicationContext as StartrackApp).jobTypesRepository.getLastUpdateTimestamp()
            val now = System.currentTimeMillis()
            // E.g. with the last refresh three minutes ago, the call is skipped unless force is
            // true; at five minutes or more the service starts.
            if (force || (now - lastUpdateTimestamp >= FIVE_MINUTES)) {
                ContextCompat.startForegroundService(context, context.intentFor<JobTypesDownloadService>())
            } else {
                Log.d(TAG, "JobTypesDownloadService skipped")
            }
        }
    }
}
