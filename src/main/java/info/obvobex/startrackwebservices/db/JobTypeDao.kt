/*
 * Reads and writes the job_types table; removeAndInsertAll replaces the whole set of job types in
 * one transaction.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface JobTypeDao {

    @Query("SELECT * FROM job_types")
    fun all(): List<JobTypeEntity>

    @Query("Select * from job_types")
    fun allAsFlow(): Flow<List<JobTypeEntity>>

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(jobTypes: List<JobTypeEntity>)

    @Query("DELETE FROM job_types")
    fun removeAll()

    /**
     * An empty list leaves the table empty; a failing insert also rolls back the removal.
     */
    @Transaction
    fun removeAndInsertAll(jobTypes: List<JobTypeEntity>) {
        removeAll()
        insert(jobTypes)
    }

}
