/*
 * Reads and writes the status table; updateJobStatuses replaces its whole content, and the queries
 * read it once as a list or as a Flow.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface JobStatusesDao {

    /**
     * Delete and insert commit together, so if the insert fails, the old rows are kept and the
     * table is not left empty.
     */
    @Transaction
    fun updateJobStatuses(active: List<JobStatusEntity>) {
        deleteAll()
        insert(active)
    }

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(jobStatus: List<JobStatusEntity>): List<Long>


    @Query("SELECT * FROM status WHERE id = :statusId")
    fun getById(statusId: Long): JobStatusEntity

    @Query("DELETE FROM status WHERE id IN (:idList)")
    fun deleteIds(idList: List<Long?>)

    @Query("DELETE FROM status")
    fun deleteAll()

    @Query("SELECT * FROM status")
    fun allAsList(): List<JobStatusEntity>

    /**
     * Room emits the list again whenever the status table changes.
     */
    @Query("Select * from status")
    fun allAsFlow(): Flow<List<JobStatusEntity>>

    @Query("Select * from status where workflowRole = :workflow")
    fun filteredByWorkflow(workflow: Int): List<JobStatusEntity>

}
