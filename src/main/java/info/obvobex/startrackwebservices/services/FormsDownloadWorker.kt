/*
 * Runs a background job that downloads forms and asks WorkManager to retry when the download
 * reports failure. scheduleFormsDownload cancels any earlier job with the same tag before
 * enqueuing a new one-time request that waits for a network connection.
 */
package info.obvobex.startrackwebservices.services

import android.content.Context

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import info.obvobex.startrackwebservices.db.DbFormsRepository
import info.obvobex.startrackwebservices.http.ApiFormsRepository

class FormsDownloadWorker(val context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // downloadForms receives the database repository and returns whether it succeeded; false
        // leads to a later retry.
        val downloadResult = ApiFormsRepository.instance(context).downloadForms(DbFormsRepository.instance(context))
        return if (downloadResult) {
            // Tell WorkManager this was a success
            Result.success()
        } else {
            Result.retry()
        }
    }

    companion object {
        private const val WORK_TAG = "download_forms_work_tag"

        fun scheduleFormsDownload(context: Context) {
            val workManager = WorkManager.getInstance(context)
            // Cancelling by tag first keeps a repeated call from leaving two downloads queued.
            workManager.cancelAllWorkByTag(WORK_TAG)
            val downloadFormsWork = OneTimeWorkRequestBuilder<FormsDownloadWorker>()
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .addTag(WORK_TAG)
                    .build()
            workManager.enqueue(downloadFormsWork)
        }
    }
}
