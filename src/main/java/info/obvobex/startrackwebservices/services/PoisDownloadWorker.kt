/*
 * Copies points of interest and their groups from the server into the local database as a
 * WorkManager job. doWork first applies group additions and deletions, then downloads pois page by
 * page. Only a complete run of pages marks pois as downloaded and moves the stored changed date to
 * the time taken at the start of the job. While the local poi table is empty, both steps pass 0 as
 * the changed date to ask for everything. A failed group download is only logged, while a failed
 * poi page makes WorkManager retry.
 */
package info.obvobex.startrackwebservices.services

import android.content.Context

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.db.AppDb
import info.obvobex.startrackwebservices.http.ApiPoisRepository

import java.io.IOException

class PoisDownloadWorker(val context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val app = context.applicationContext as StartrackApp
        val repository = ApiPoisRepository(context, app.api.loginRepository, app.api.service)

        // Time of this check, stored as the new changed date once all pois are downloaded
        val checkedAtTime = System.currentTimeMillis() / 1000

        // The group result is ignored; only the poi download decides between success and retry.
        downloadPoiGroups(repository)
        val downloadResult = downloadPois(repository, checkedAtTime)
        return if (downloadResult) {
            // Tell WorkManager this was a success
            Result.success()

        } else {
            Result.retry()
        }
    }

    private fun downloadPoiGroups(apiPoisRepository: ApiPoisRepository) {
        val db = AppDb.getInstance(context)
        val dao = db.poiGroupDao()
        val poiDao = db.poiDao()
        // An empty poi table sends 0 to request all groups; otherwise only changes since the
        // stored date are requested.
        val changedDateSinceMillis = if (poiDao.count() == 0) 0L else apiPoisRepository.poisChangedDate
        try {
            val linkedGroups = apiPoisRepository.getPoiGroups(changedDateSinceMillis)
            // Pairs whose second value is 0 are added, and all others are deleted.
            val groupsToAdd = linkedGroups.asSequence().filter { it.second == 0 }.map { it.first }.toList()
            val groupsToDelete = linkedGroups.asSequence().filter { it.second != 0 }.map { it.first }.toList()
            dao.insert(groupsToAdd)
            // Downloaded groups have no localId, so the stored ones are found by their server ids.
            dao.delete(dao.getPoiGroupsFromServerIds(groupsToDelete.mapNotNull { it.serverId }))
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun downloadPois(apiPoisRepository: ApiPoisRepository, checkedAtTime: Long) : Boolean {
        val db = AppDb.getInstance(context)
        val poiDao = db.poiDao()


        val changedDateSinceMillis = if (poiDao.count() == 0) 0L else apiPoisRepository.poisChangedDate
        // offset counts pages, not items: the second request passes page 1.
        var offset = 0
        while (true) {
            try {
                val poisPage = apiPoisRepository.downloadPois(pageSize = PAGE_SIZE, page = offset, changedDate = changedDateSinceMillis)

                if (poisPage.isNotEmpty()) {
                    val dbPois = poisPage.map { it.toDbPoi() }
                    poiDao.insert(dbPois)
                    // With PAGE_SIZE 1000, a page of 1000 leads to another request and a page of
                    // 400 ends the loop; a total that is an exact multiple of 1000 ends only on
                    // the following empty page.
                    if (poisPage.size < PAGE_SIZE) {
                        // Was last page
                        break
                    }
                    offset += 1
                } else {
                    break
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // Pois stored from earlier pages stay, but the changed date is not moved, so the
                // retry asks again from the old date.
                return false
            }
        }
        apiPoisRepository.setPoisDownloaded(true)
        apiPoisRepository.poisChangedDate = checkedAtTime

        return true
    }

    companion object {
        private const val WORK_TAG = "download_pois_work_tag"
        private const val PAGE_SIZE = 1000

        /**
         * Replaces any pending poi download with a new one-time request that waits for a network
         * connection.
         */
        fun schedulePoisDownload(context: Context) {
            val workManager = WorkManager.getInstance(context)
            workManager.cancelAllWorkByTag(WORK_TAG)
            val downloadPoisWork = OneTimeWorkRequestBuilder<PoisDownloadWorker>()
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .addTag(WORK_TAG)
                    .build()
            workManager.enqueue(downloadPoisWork)
        }
    }
}
