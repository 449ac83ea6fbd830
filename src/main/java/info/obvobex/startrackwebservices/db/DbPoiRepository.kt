package info.obvobex.startrackwebservices.db

import com.google.android.gms.maps.model.LatLng
import info.obvobex.lib.pois.data.PoiRepository
import info.obvobex.lib.pois.models.Poi as LibPoi
import info.obvobex.lib.pois.models.PoiImage

class DbPoiRepository(private val poiDao: PoiDao) : PoiRepository {
    override suspend fun getPoiGroupLocalId(serverGroupId: Long?): Long? =
        poiDao.getPoiGroupLocalId(serverGroupId)

    override suspend fun areParamsValidForNewPoi(
        latLng: LatLng,
        localId: Long,
        name: String,
        localGroupId: Long?,
        serverGroupId: Long?
    ): Boolean = TODO("Only used for POI creation by library. App doesn't have that feature")
    override suspend fun insertPoi(poi: LibPoi): Long =
        TODO("Only used for POI creation by library. App doesn't have that feature")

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

    override suspend fun insertPoiImageIfNotExist(images: List<PoiImage>): Unit =
        TODO("Only used for POI creation by library. App doesn't have that feature")

    override fun isValidRemoteId(remoteId: String): Boolean =
        TODO("Not yet implemented")

    /**
     * A hint of "ab" becomes "%ab%", matching any name containing it; an empty hint becomes "%%"
     * and matches every row.
     */
    override suspend fun getPoisByHint(hint: String): List<LibPoi> {
        // Wrapped in wildcards for a LIKE match
        return poiDao.getPoisByHint("%$hint%").mapNotNull { it.toLibPoi() }
    }
}
