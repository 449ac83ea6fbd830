/*
 * Wraps the POI-related calls of StartrackApiService (groups, paged POIs, addresses, single POIs)
 * and tracks POI sync state in the app's private SharedPreferences. Every network call goes
 * through loginRepository.execWithRetry, and a failure becomes an empty list or null rather than
 * an exception. The sync state is a last-change timestamp plus a versioned "full download
 * required" flag. requiresFullDownload consumes that flag and clears the timestamp, so callers
 * then pass 0 to the download methods and fetch everything. getPois answers from the local
 * database and only goes to the network for the optional address.
 */
package info.obvobex.startrackwebservices.http

import android.content.Context
import android.content.SharedPreferences
import info.obvobex.lib.pois.api.ApiPoiRepository
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiImage
import info.obvobex.lib.pois.network.ApiPoi
import info.obvobex.lib.pois.ui.AnyLocationPoi
import info.obvobex.locationrepository.PlainLocation
import info.obvobex.startrackwebservices.db.AppDb
import info.obvobex.startrackwebservices.db.DbPoiGroupRepository
import info.obvobex.startrackwebservices.db.DbPoiRepository
import info.obvobex.startrackwebservices.db.PoiGroup
import info.obvobex.startrackwebservices.db.PoiRepository
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.LinkedList

/**
 * Provides an API for Poi endpoints.
 */

class ApiPoisRepository(
    val context: Context,
    private val loginRepository: LoginRepository,
    val service: StartrackApiService,
) : ApiPoiRepository {

    /**
     * Lazy, so the preferences file is opened on first use; it is the file named after the
     * package, shared with any other code using that name.
     */
    private val preferences: SharedPreferences by lazy {
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    }

    /**
     * Reads 0 when the key is absent, for example after resetPoisChangeDate, and
     * requiresFullDownload treats 0 or less as needing a full download.
     */
    var poisChangedDate: Long
        get() {
            return preferences.getLong(PREF_POIS_CHANGED_DATE, 0)
        }
        set(value) {
            preferences.edit().putLong(PREF_POIS_CHANGED_DATE, value).apply()
        }

    /**
     * Returns the PoiGroups with their deactivated flag, or an empty list when not successful
     *
     * @param changedSince only groups changed since this date; 0 or less fetches all
     */
    fun getPoiGroups(changedSince: Long): List<Pair<PoiGroup, Int>> {
        try {
            val response = loginRepository.execWithRetry {
                // A positive date selects the incremental endpoint; 0 or -1 fetches every group.
                if (changedSince > 0) {
                    service.getPoiGroups(changedSince)
                } else {
                    service.getPoiGroups()
                }
            }
            val data = response.data
            if (response.success && data != null) {
                // localId is 0 because the group is not stored locally yet; the deactivated value
                // travels beside it in the pair.
                return data.map { Pair(PoiGroup(localId = 0, serverId = it.id, name = it.name, color = it.color), it.deactivated) }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return LinkedList()
    }

    /**
     * Downloads Pois with paging
     * Returns a list of Poi, or an empty list when not successful
     *
     * @param pageSize page size
     * @param page current page
     * @param changedDate only Pois changed since this date; 0 or less fetches all
     */
    fun downloadPois(pageSize: Int, page: Int, changedDate: Long): List<ApiPoi> {
        try {
            val response = loginRepository.execWithRetry {
                // Same rule as getPoiGroups: changedDate 0 requests the full page, with no date
                // filter.
                if (changedDate > 0) {
                    service.getPois(pageSize, page, changedDate)
                } else {
                    service.getPois(pageSize, page)
                }
            }
            val data = response.data
            if (response.success && data != null) {
                return data
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ArrayList()
    }

    fun setPoisDownloaded(poisDownloaded: Boolean) {
        preferences.edit().putBoolean(PREF_POIS_DOWNLOADED, poisDownloaded).apply()
    }

    fun requiresFullDownload(): Boolean {
        // Defaults to true when the key is missing, as on a fresh install or after the counter
        // changes the key name, so the first call after either returns true.
        val requiresPoiDownload = preferences.getBoolean(PREF_POI_DOWNLOAD_REQUIRED, true)
        var fullDownload = false
        if (requiresPoiDownload) {
            // Clearing the timestamp makes poisChangedDate read 0, so later calls keep returning
            // true until a new date is stored.
            resetPoisChangeDate()
            // set the flag to current version
            setRequiresFullDownload(false)
            // delete old flags
            val editor = preferences.edit()
            // Drops the previous version's flag; with counter 1 this removes
            // "requires_poi_download_0".
            editor.remove("$POI_DOWNLOAD_REQUIRED_NAME${POI_DOWNLOAD_REQUIRED_COUNTER - 1}")
            editor.putBoolean(PREF_POI_DOWNLOAD_REQUIRED, false).apply()
            fullDownload = true
        } else if (poisChangedDate <= 0) {
            fullDownload = true
        }
        return fullDownload
    }

    fun resetPoisChangeDate() {
        preferences.edit().remove(PREF_POIS_CHANGED_DATE).apply()
    }

    /**
     * Requires new full POIs download.
     */
    private fun setRequiresFullDownload(required: Boolean) {
        preferences.edit().putBoolean(PREF_POI_DOWNLOAD_REQUIRED, required).apply()
    }

    /**
     * Returns response.data without checking response.success; only an IOException yields null.
     */
    override suspend fun fetchAddress(latitude: Double, longitude: Double): String? {
        try {
            val response = loginRepository.execWithRetry {
                service.getAddress(latitude, longitude)
            }
            return response.data
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * The downloaded POIs around the location (those containing it first); with loadAddress the
     * location itself, with its address, comes first.
     */
    override suspend fun getPois(location: PlainLocation, loadAddress: Boolean): List<Poi> {
        // A fresh PoiRepository is built over this database's DAOs on every call.
        val db = AppDb.getInstance(context)
        val nearby = PoiRepository(DbPoiRepository(db.poiDao()), DbPoiGroupRepository(db.poiGroupDao()))
            .retrievePoisNearLocation(LatLng(location.latitude, location.longitude))
            .map { it.poi }
        if (!loadAddress) return nearby
        // The address lookup runs on the IO dispatcher, and any exception becomes null, so the
        // location entry is still returned, just without an address.
        val address = withContext(Dispatchers.IO) {
            try {
                fetchAddress(location.latitude, location.longitude)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        // The current location comes first, ahead of the nearby POIs.
        return listOf(AnyLocationPoi(location, address)) + nearby
    }

    /**
     * The app keeps no POI pictures.
     */
    override suspend fun imagesFromDb(localPoiId: Long): List<PoiImage> = emptyList()

    override suspend fun getImagesForPoi(localPoiId: Long): List<PoiImage> {
        TODO("Current design doesn't show Poi images")
    }

    override fun getSinglePoi(serverId: Long): Poi? {
        try {
            val response = loginRepository.execWithRetry {
                service.getSinglePoi(serverId)
            }
            val data = response.data
            // On success data is returned even when it is null; a failed response also gives null.
            if (response.success) {
                return data
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    companion object {
        private const val POI_DOWNLOAD_REQUIRED_NAME = "requires_poi_download_"
        /**
         * Combined into the PREF_POI_DOWNLOAD_REQUIRED key, so changing it makes every install see
         * a missing flag and do one full download.
         */
        private const val POI_DOWNLOAD_REQUIRED_COUNTER = 1 // when increasing, also add a migration
        private const val PREF_POIS_DOWNLOADED = "pois_downloaded"
        private const val PREF_POI_DOWNLOAD_REQUIRED = "${POI_DOWNLOAD_REQUIRED_NAME}$POI_DOWNLOAD_REQUIRED_COUNTER"
        private const val PREF_POIS_CHANGED_DATE = "pois_changed_date"
    }
}
