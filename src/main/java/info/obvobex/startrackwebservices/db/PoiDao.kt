/*
 * Gives Room access to the Poi table: inserts replace rows clashing on the unique serverId, and
 * lookups go by local id, server id or group id. The location queries test only the stored
 * bounding-box columns, so they return POIs whose padded box holds the point, not whose exact
 * shape does.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PoiDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(pois: List<Poi>)

    /**
     * As insert; the row's localId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPoi(poi: Poi): Long

    /**
     * All four comparisons are strict, so a point exactly on a box edge is not returned.
     */
    @Query(
        """
        select * from poi
        where southWestLatitude < :latitude
        and northEastLatitude > :latitude
        and southWestLongitude < :longitude
        and northEastLongitude > :longitude
    """
    )
    fun getPoisWhichBoundsContainLocation(latitude: Double, longitude: Double): List<Poi>

    /**
     * Matches when the box test holds and either serverId or serverGroupId is in the given lists;
     * a null id never matches.
     */
    @Query(
        """
        select * from poi
        where (
          southWestLatitude < :latitude
          and northEastLatitude > :latitude
          and southWestLongitude < :longitude
          and northEastLongitude > :longitude
        )
        and (serverId in (:poiServerIds) or serverGroupId in (:groupIds))
    """
    )
    fun getPoisContainingLocationByIdsOrGroupIds(
        latitude: Double,
        longitude: Double,
        poiServerIds: List<Long>,
        groupIds: List<Long>
    ): List<Poi>

    @Query("select * from poi where serverId in (:serverIds)")
    fun getPoisFromServerIds(serverIds: List<Long>): List<Poi>

    @Query("select * from poi where localId in (:localIds)")
    fun getPoisFromLocalIds(localIds: List<Long>): List<Poi>

    @Query("select * from poi where serverGroupId in (:serverGroupIds)")
    fun getPoisFromGroupIds(serverGroupIds: List<Long>): List<Poi>

    @Query("select * from poi where serverId = :serverId")
    fun getPoiByServerId(serverId: Long): Poi?

    @Query("select * from poi where localId = :localId")
    fun getPoiByLocalId(localId: Long): Poi?

    @Query("delete from poi where serverId = :serverId")
    fun deleteByServerId(serverId: Long)

    @Delete
    fun delete(pois: List<Poi>)

    /**
     * Resolves a group's local id through any POI of that group; with no such POI, or a null
     * serverGroupId, the result is null.
     */
    @Query("select localGroupId from poi where serverGroupId = :serverGroupId limit 1")
    fun getPoiGroupLocalId(serverGroupId: Long?): Long?

    @Query("delete from poi")
    fun deleteAllPois()

    @Query("select count(*) from poi")
    fun count(): Int

    /**
     * Opposite direction to the location queries: the POI's whole box must lie strictly inside the
     * given area.
     */
    @Query("select * from poi where southWestLatitude > :swLat and northEastLatitude < :neLat and southWestLongitude > :swLng and northEastLongitude < :neLng")
    fun getPoisInsideBounds(swLat: Double, swLng: Double, neLat: Double, neLng: Double): List<Poi>

    /**
     * hint is matched as a substring, and any % or _ in it acts as a wildcard.
     */
    @Query("select * from poi where name like '%' || :hint || '%'")
    fun getPoisByHint(hint: String): List<Poi>

}
