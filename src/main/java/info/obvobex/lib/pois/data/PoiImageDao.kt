/*
 * Declares the Room queries for image rows. Rows can be looked up by the owning Poi's local id or
 * by the image's own local id. The DAO also provides inserts that replace clashing rows, updates,
 * counts and deletes.
 */
package info.obvobex.lib.pois.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface PoiImageDao {

    @Query("SELECT * FROM $POI_IMAGES_TABLE_NAME WHERE localPoiId = :localPoiId")
    fun getPoiImagesByLocalPoiId(localPoiId: Long): List<PoiImage>

    @Query("SELECT * FROM $POI_IMAGES_TABLE_NAME WHERE localId = :localId")
    fun getPoiImageByLocalId(localId: Long): PoiImage?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(poiImages: List<PoiImage>): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(poiImage: PoiImage): Long

    @Update
    fun update(poiImage: PoiImage)

    @Update
    fun updateAll(poiImages: List<PoiImage>)

    /**
     * Counts by poiId, not localPoiId, unlike the per-Poi lookup and delete.
     */
    @Query("SELECT COUNT() FROM $POI_IMAGES_TABLE_NAME WHERE poiId = :poiId")
    fun count(poiId: Long): Int

    @Query("DELETE FROM $POI_IMAGES_TABLE_NAME WHERE localPoiId = :localPoiId")
    fun deleteAll(localPoiId: Long)

    @Query("DELETE FROM $POI_IMAGES_TABLE_NAME")
    fun deleteAll()

    /**
     * Status is stored through SyncStatusConverter, so this returns ERROR and PENDING rows.
     * UNKNOWN rows hold null, and null != 0 is not true in SQL, so those rows are left out.
     */
    @Query("SELECT * FROM $POI_IMAGES_TABLE_NAME WHERE status != 0")
    fun getPoiImagesNotSynced(): List<PoiImage>
}
