/*
 * Downloads POI groups and then POIs into the local database inside a foreground service. exec
 * throttles runs: it compares now with the repository's poisChangedDate and starts the service
 * only when five minutes have passed, or when forced. Both downloads ask only for changes since
 * poisChangedDate, or for everything when the local POI table is empty. Only a POI download that
 * finishes without an IOException moves poisChangedDate forward, to the time captured before
 * either download began.
 */
package info.obvobex.startrackwebservices.services

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.db.AppDb
import info.obvobex.startrackwebservices.http.ApiPoisRepository
import org.jetbrains.anko.intentFor
import java.io.IOException

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class PoisDownloadService : NotificationDownloadService("PoisDownloadService") {

    /**
     * Resolves to 8004.
     */
    override fun getNotificationId() = NotificationDownloadService.POIS_DOWNLOAD_ID

    override fun buildNotification(): Notification = buildDownloadNotification(R.string.downloading_pois_and_poi_groups)

    @Deprecated("Deprecated in Java")
    override fun onHandleIntent(intent: Intent?) {
        Log.d(TAG, "PoisDownloadService started")
        // Throws ClassCastException unless the application object is a StartrackApp.
        val app = applicationContext as StartrackApp
        val startrackLoginRepository = app.api.loginRepository
        val startrackService = app.api.service

        val apiPoisRepository = ApiPoisRepository(
                applicationContext,
                startrackLoginRepository,
                startrackService)

        // Taken before the downloads so that server changes made while they run fall after the
        // stored date and are fetched again next time.
        val checkedAtTime = System.currentTimeMillis() / 1000
        downloadPoiGroups(apiPoisRepository)
        downloadPois(apiPoisRepository, checkedAtTime)
    }

    private fun downloadPoiGroups(apiPoisRepository: ApiPoisRepository) {
        // A date of 0 asks for the full set when no POIs are stored locally.
        val poiGroupsDate =
                if (AppDb.getInstance(applicationContext).poiDao().count() == 0)
                    0L
                else
                    apiPoisRepository.poisChangedDate

        try {
            apiPoisRepository.getPoiGroups(poiGroupsDate).let {
                // Pairs whose second value is 0 are inserted, and any other value marks that group
                // for deletion.
                val insertGroups = it.asSequence()
                        .filter { it.second == 0 }
                        .map { it.first }
                        .toList()
                val deleteGroupIds = it.asSequence()
                        .filter { it.second != 0 }
                        .map { it.first }
                        .toList()

                AppDb.getInstance(applicationContext).poiGroupDao().apply {
                    insert(insertGroups)
                    // Downloaded groups have no localId, so the stored ones are found by their server ids.
                    delete(getPoiGroupsFromServerIds(deleteGroupIds.mapNotNull { it.serverId }))
                }
            }
        } catch (e: IOException) {
            // A failure here is only printed, and the POI download still runs.
            e.printStackTrace()
        }
    }

    private fun downloadPois(apiPoisRepository: ApiPoisRepository, checkedAtTime: Long) {
        val poisDao = AppDb.getInstance(applicationContext).poiDao()
        val poisDate =
                if (poisDao.count() == 0)
                    0L
                else
                    apiPoisRepository.poisChangedDate

        var page = 0
        while (true) {
            try {
                // Pages hold 1000 items. With 2,350 POIs the code fetches page 0 (1000), page 1
                // (1000) and page 2 (350), then stops. With exactly 2,000 it needs an empty page 2
                // to stop.
                val apiResult = apiPoisRepository.downloadPois(1000, page, poisDate)
                if (apiResult.isNotEmpty()) {
                    poisDao.insert(apiResult.map { it.toDbPoi() })
                    if (apiResult.size >= 1000)
                        page++
                    else
                        break // No more pages to download
                } else {
                    break // No pois to download
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // Returning here skips updating the change date, so the next run asks again from
                // the same date. Pages already inserted stay in the database.
                return
            }
        }

        // Reached only after every page has downloaded.
        apiPoisRepository.setPoisDownloaded(true)
        apiPoisRepository.poisChangedDate = checkedAtTime
    }

    companion object {
        private const val TAG = "DownloadService"

        fun exec(context: Context, force: Boolean = false) {
            val app = context.applicationContext as StartrackApp
            val startrackLoginRepository = app.api.loginRepository
            val startrackService = app.api.service
            val apiPoisRepository = ApiPoisRepository(context,
                    startrackLoginRepository,
                    startrackService)
            val lastChange = apiPoisRepository.poisChangedDate
            val now = System.currentTimeMillis() / 1000

            // Seconds are scaled to milliseconds before comparing. For example, lastChange 1000
            // and now 1200 give 200,000 ms, which is under 300,000, so the run is skipped.
            if (!force && (now - lastChange) * 1000 < NotificationDownloadService.FIVE_MINUTES) {
                Log.d(TAG, "PoisDownloadService skipped")
                return
            }

            ContextCompat.startForegroundService(context, context.intentFor<PoisDownloadService>())
        }
    }
}
