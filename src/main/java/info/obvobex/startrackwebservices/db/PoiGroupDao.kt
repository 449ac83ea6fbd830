package info.obvobex.startrackwebservices.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PoiGroupDao {

    @Query("select * from poigroup")
    fun getPoiGroups(): List<PoiGroup>

    /**
     * The Flow emits again whenever the poigroup table changes.
     */
    @Query("select * from poigroup")
    fun getPoiGroupsAsFlow(): Flow<List<PoiGroup>>

    @Query("select * from poigroup where localId = :localId")
    fun getPoiGroupByLocalId(localId: Long): PoiGroup?

    @Query("select * from poigroup where serverId = :serverId")
    fun getPoiGroupByServerId(serverId: Long): PoiGroup?

    @Query("select * from poigroup where serverId in (:serverIds)")
    fun getPoiGroupsFromServerIds(serverIds: List<Long>): List<PoiGroup>

    @Query("select * from poigroup where localId in (:localIds)")
    fun getPoiGroupsFromLocalIds(localIds: List<Long>): List<PoiGroup>

    /**
     * REPLACE resolves a clash on the unique serverId by deleting the stored group and inserting
     * the new one, so a downloaded group that is already stored replaces it. The returned row ids
     * follow the order of the input list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(poiGroups: List<PoiGroup>): List<Long>

    @Delete
    fun delete(poiGroups: List<PoiGroup>)

    /**
     * Update matches rows by localId, so groups that were never inserted are ignored.
     */
    @Update
    fun update(vararg poiGroups: PoiGroup)

    @Query("delete from poigroup")
    fun deleteAllPoiGroups()

    @Query("select count(*) from poigroup")
    fun count(): Int
}
