/*
 * Room access to the vehicletags table: bulk insert or replace, and reads as a Flow or a list.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VehicleTagsDao {
    /**
     * Rows with an existing id are overwritten. Because there is no delete here, tags left out of
     * a later insert stay in the table.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vehicleTags: List<VehicleTagEntity>)

    @Query("SELECT * FROM vehicletags")
    fun getAllAsFlow(): Flow<List<VehicleTagEntity>>

    @Query("SELECT * FROM vehicletags")
    fun getAll(): List<VehicleTagEntity>
}
