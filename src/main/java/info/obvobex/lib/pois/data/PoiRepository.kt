/*
 * Contract for the device's POI store. It covers lookups by ids, by groups, by a point and by name
 * text, and storing POIs and their images. checkNewPoiAllowed calls areParamsValidForNewPoi only
 * for POIs not yet on the server, and validateRemoteId passes straight to isValidRemoteId.
 */
package info.obvobex.lib.pois.data

import com.google.android.gms.maps.model.LatLng

import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiImage

/**
 * The POIs stored on the device, implemented by the app.
 */
interface PoiRepository {
    /**
     * Maps a server group id, which may be null, to the local one; the result is nullable too.
     */
    suspend fun getPoiGroupLocalId(serverGroupId: Long?): Long?

    /**
     * False when a new POI with these values would duplicate a stored one.
     */
    suspend fun areParamsValidForNewPoi(
        latLng: LatLng,
        localId: Long,
        name: String,
        localGroupId: Long?,
        serverGroupId: Long?
    ): Boolean

    /**
     * Stores a new or edited POI; its local id, or -1 when it was not stored.
     */
    suspend fun insertPoi(poi: Poi): Long

    /**
     * Either id may be null, and the result is nullable.
     */
    suspend fun getPoiByIds(localId: Long?, serverId: Long?): Poi?

    suspend fun getPoisContainingLocationByIdsOrGroupIds(
        latitude: Double,
        longitude: Double,
        poiIds: ArrayList<Long>,
        poiGroupIds: ArrayList<Long>
    ): List<Poi>

    suspend fun storePoi(poi: Poi): Long

    suspend fun getPoisFromServerIds(poiIds: ArrayList<Long>): List<Poi>

    /**
     * Takes a bare coordinate pair rather than a LatLng.
     */
    suspend fun getPoisWhichBoundsContainLocation(latitude: Double, longitude: Double): List<Poi>

    suspend fun getImagesForPoi(localPoiId: Long): List<PoiImage>

    suspend fun insertPoiImageIfNotExist(images: List<PoiImage>)

    /**
     * Not suspend, so validateRemoteId calls it directly without a coroutine.
     */
    fun isValidRemoteId(remoteId: String): Boolean

    suspend fun getPoisByHint(hint: String): List<Poi>

    /**
     * The POIs whose name contains [hint].
     */
    suspend fun searchPois(hint: String): List<Poi>
}
