/*
 * Downloads vehicle tags in the background through WorkManager and stores them in the local
 * database. schedule replaces any queued run with a fresh one-time request that waits for a
 * network connection. doWork fetches the tags through the app's API objects and inserts them, and
 * asks WorkManager to retry when the fetch yields null.
 */
package info.obvobex.startrackwebservices.services

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.db.AppDb
import info.obvobex.startrackwebservices.db.DbVehicleTagsRepository
import info.obvobex.startrackwebservices.http.ApiVehicleTagsRepository

class VehicleTagsDownloadWorker(
    val context: Context,
    params: WorkerParameters,
) : Worker(context, params) {


    override fun doWork(): Result {
        val app = applicationContext as StartrackApp

        val api = app.api
        val apiVehicleTagsRepository =
            ApiVehicleTagsRepository(api.loginRepository, api.service)
        val vehicle_tags = apiVehicleTagsRepository.getVehicleTags()

        // A null result counts as a failed fetch, and Result.retry lets WorkManager run the work
        // again later under its backoff policy. A non-null list, even an empty one, is inserted
        // and reported as success.
        if (vehicle_tags != null) {
            val vehicleTagsDao = AppDb.getInstance(applicationContext).vehicleTagsDao()
            val dbVehicleTagsRepository = DbVehicleTagsRepository(vehicleTagsDao)
            dbVehicleTagsRepository.insert(vehicle_tags)
            return Result.success()
        } else {
            return Result.retry()
        }
    }

    companion object {
        private const val WORK_TAG = "download_vehicle_tags_work_tag"

        fun schedule(context: Context) {
            val workManager = WorkManager.getInstance(context)

            workManager.cancelAllWorkByTag(WORK_TAG)

            val workRequest = OneTimeWorkRequest.Builder(VehicleTagsDownloadWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .addTag(WORK_TAG)
                .build()
            workManager.enqueue(workRequest)
        }

    }
}
