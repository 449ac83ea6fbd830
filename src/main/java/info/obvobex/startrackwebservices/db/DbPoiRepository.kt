package info.obvobex.startrackwebservices.db

import com.google.android.gms.maps.model.LatLng
import info.obvobex.lib.pois.data.PoiRepository
import info.obvobex.lib.pois.models.Poi as LibPoi
import info.obvobex.lib.pois.models.PoiImage
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.poi.uploadPoi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * With [app], POIs stored through [insertPoi] are sent to its server first.
 */
class DbPoiRepository(private val poiDao: PoiDao, private val app: StartrackApp? = null) : PoiRepository {
    override suspend fun getPoiGroupLocalId(serverGroupId: Long?): Long? =
        poiDao.getPoiGroupLocalId(serverGroupId)

    override suspend fun areParamsValidForNewPoi(
        latLng: LatLng,
        localId: Long,
        name: String,
        localGroupId: Long?,
        serverGroupId: Long?
    ): Boolean = withContext(Dispatchers.IO) {
        // A duplicate is another POI of the same name around the same place.
        poiDao.getPoisWhichBoundsContainLocation(latLng.latitude, latLng.longitude).none {
            it.localId != localId && it.name.trim().equals(name.trim(), ignoreCase = true)
        }
    }

    /**
     * Sends the POI to the server (when there is an app), then stores it with the server's id;
     * -1 when the server did not take it.
     */
    override suspend fun insertPoi(poi: LibPoi): Long = withContext(Dispatchers.IO) {
        val serverId = if (app != null) {
            uploadPoi(app, poi) ?: return@withContext -1L
        } else {
            poi.serverId
        }
        poiDao.insertPoi(poi.toDbPoi(serverId?.takeIf { it > 0 }))
    }

    override suspend fun getPoiByIds(localId: Long?, serverId: Long?): LibPoi? {
        // Unlike the group lookup, any non-null server id is used, even zero or negative, and the
        // local id is then ignored.
        return if(serverId != null) {
            poiDao.getPoiByServerId(serverId)?.toLibPoi()
        } else if(localId != null) {
            poiDao.getPoiByLocalId(localId)?.toLibPoi()
        } else null
    }

    /**
     * Matching on location and on the given ids or group ids is done entirely by the DAO query;
     * this only converts the rows.
     */
    override suspend fun getPoisContainingLocationByIdsOrGroupIds(
        latitude: Double,
        longitude: Double,
        poiIds: ArrayList<Long>,
        poiGroupIds: ArrayList<Long>
    ): List<LibPoi> {
        return poiDao.getPoisContainingLocationByIdsOrGroupIds(
            latitude,
            longitude,
            poiIds,
            poiGroupIds
        ).mapNotNull { it.toLibPoi() }
    }

    override suspend fun storePoi(poi: LibPoi): Long =
        TODO("Not yet implemented")

    override suspend fun getPoisFromServerIds(poiIds: ArrayList<Long>): List<LibPoi> {
        return poiDao.getPoisFromServerIds(poiIds).mapNotNull { it.toLibPoi() }
    }

    override suspend fun getPoisWhichBoundsContainLocation(
        latitude: Double,
        longitude: Double
    ): List<LibPoi> {
        return poiDao.getPoisWhichBoundsContainLocation(
            latitude,
            longitude
        ).mapNotNull { it.toLibPoi() }
    }

    override suspend fun getImagesForPoi(localPoiId: Long): List<PoiImage> =
        TODO("Not used by this app")

    /**
     * The app keeps no POI pictures, so they are not stored.
     */
    override suspend fun insertPoiImageIfNotExist(images: List<PoiImage>) {
    }

    override fun isValidRemoteId(remoteId: String): Boolean =
        TODO("Not yet implemented")

    /**
     * A hint of "ab" becomes "%ab%", matching any name containing it; an empty hint becomes "%%"
     * and matches every row.
     */
    override suspend fun getPoisByHint(hint: String): List<LibPoi> {
        // Wrapped in wildcards for a LIKE match
        return withContext(Dispatchers.IO) { poiDao.getPoisByHint("%$hint%").mapNotNull { it.toLibPoi() } }
    }

    override suspend fun searchPois(hint: String): List<LibPoi> = getPoisByHint(hint)
}
