/*
 * Declares the Room queries for the poi_groups table: bulk insert, update and delete, lookups by
 * local or server id, a row count and a full wipe.
 */
package info.obvobex.lib.pois.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface PoiGroupDao {
    /**
     * If a new row clashes with an existing one, including one with the same unique serverId, the
     * old row is deleted and the new one inserted. Returns the new row ids in list order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(poiGroups: List<PoiGroup>): List<Long>

    @Update
    fun update(vararg poiGroups: PoiGroup)

    @Delete
    fun delete(poiGroups: List<PoiGroup>)

    @Query("SELECT * FROM poi_groups")
    fun getPoiGroups(): List<PoiGroup>

    @Query("SELECT * FROM poi_groups WHERE serverId = :serverId")
    fun getPoiGroupByServerId(serverId: Long): PoiGroup?

    @Query("SELECT * FROM poi_groups WHERE localId = :localId")
    fun getPoiGroupByLocalId(localId: Long): PoiGroup?

    @Query("SELECT * FROM poi_groups WHERE serverId IN (:serverIds)")
    fun getPoiGroupsFromServerIds(serverIds: List<Long>): List<PoiGroup>

    @Query("SELECT * FROM poi_groups WHERE localId IN (:localIds)")
    fun getPoiGroupsFromLocalIds(localIds: List<Long>): List<PoiGroup>

    @Query("SELECT COUNT() FROM poi_groups")
    fun count(): Int

    @Query("DELETE FROM poi_groups")
    fun deleteAllPoiGroups()
}
