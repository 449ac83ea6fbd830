/*
 * Downloads the jobs assigned to the user and the product list from the API into local
 * repositories, running as a foreground service with a download notification. Callers go through
 * exec, which starts the service only when forced or when at least five minutes have passed since
 * the stored last-update timestamp. onHandleIntent then fetches and stores both lists one after
 * the other and records that timestamp.
 */
package info.obvobex.startrackwebservices.services

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import info.obvobex.lib.jobs.models.toJob
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import kotlinx.coroutines.runBlocking
import org.jetbrains.anko.intentFor

class JobsDownloadService : NotificationDownloadService("JobsDownloadService") {

    companion object {
        private const val FIVE_MINUTES = 5 * 60 * 1000 // 5m in millis

        /**
         * Example: lastUpdate 1,000,000 and now 1,250,000 differ by 250,000 ms, which is under
         * 300,000, so the start is skipped and only logged. Passing force starts the service
         * regardless of the timestamp.
         */
        fun exec(context: Context, force: Boolean = false) {
            val app = context.applicationContext as StartrackApp
            val jobsRepository = app.jobsRepository_2

            val lastUpdate = jobsRepository.lastUpdateTimestamp
            val now = System.currentTimeMillis()
            if(force || now - lastUpdate >= FIVE_MINUTES)
                ContextCompat.startForegroundService(context, context.intentFor<JobsDownloadService>())
            else
                Log.d("DownloadService", "JobsDownloadService skipped")
        }
    }

    override fun buildNotification(): Notification {
        return super.buildDownloadNotification(R.string.downloading_jobs)
    }

    @Deprecated("Deprecated in Java")
    override fun onHandleIntent(intent: Intent?) {
        Log.d("DownloadService", "JobsDownloadService started")
        val app = applicationContext as StartrackApp
        val apiRepository = app.apiJobsRepository_2
        val jobsRepository = app.jobsRepository_2

        // now is captured before fetching, so the stored timestamp marks when the download began,
        // not when it finished.
        val now = System.currentTimeMillis()
        runBlocking {
            // A null response ends this block early and leaves the stored jobs and timestamp
            // untouched.
            val updatedJobs = apiRepository.fetchJobsAssignedToMe(0L)?.map { it.toJob() } ?: return@runBlocking
            jobsRepository.updateJobs(updatedJobs, unassignJobs = true)
            jobsRepository.lastUpdateTimestamp = now
        }

        val productsRepository = app.productsRepository_2
        runBlocking {
            val updatedProducts = apiRepository.fetchProducts() ?: return@runBlocking
            productsRepository.insertAll(updatedProducts)
            // The timestamp is also written here, so a successful product fetch advances it even
            // when the job fetch returned null.
            jobsRepository.lastUpdateTimestamp = now
        }
    }

    override fun getNotificationId() = 8000
}
