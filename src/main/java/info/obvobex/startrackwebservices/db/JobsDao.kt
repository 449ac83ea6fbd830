package info.obvobex.startrackwebservices.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface JobsDao {
    /**
     * Jobs known to the server, by status and newest day first.
     */
    @Query("SELECT * FROM JobEntity WHERE id IS NOT NULL ORDER BY status ASC, startDay DESC")
    fun getAll(): List<JobEntity>

    @Query("SELECT * FROM JobEntity WHERE localId = :localId")
    fun getJobByLocalId(localId: Long): JobEntity?

    /**
     * The job if it still has local changes to upload; null otherwise.
     */
    @Query("SELECT * FROM JobEntity WHERE localId = :localId AND pendingUpdate = 1")
    fun getByLocalIdWithPendingUpdate(localId: Long): JobEntity?

    @Insert
    fun insertSingle(jobEntity: JobEntity): Long

    @Insert
    fun insert(vararg jobEntities: JobEntity): List<Long>

    @Update
    fun update(jobEntity: JobEntity): Int

    @Query("SELECT * FROM JobEntity WHERE startDay IS NOT NULL AND status IN (SELECT id FROM status WHERE workflowRole = 0) ORDER BY startDay DESC")
    fun getAllOpenAndWithStartDate(): List<JobEntity>

    @Query("SELECT * FROM JobEntity WHERE startDay IS NOT NULL AND startDateTime IS NOT NULL AND status IN (SELECT id FROM status WHERE workflowRole = 0) ORDER BY startDay DESC, startDateTime DESC")
    fun getAllOpenAndWithStartDateAndTime(): List<JobEntity>

    @Query("SELECT * FROM JobEntity WHERE status IN (SELECT id FROM status WHERE workflowRole = 0) ORDER BY startDay DESC")
    fun getAllOpenList(): List<JobEntity>

    @Query("SELECT * FROM JobEntity WHERE objective LIKE '%' || :constraint || '%' OR description LIKE '%' || :constraint || '%'")
    fun fetchJobsByNameOrDescription(constraint: String): List<JobEntity>

    /**
     * Jobs without a day; rows waiting for upload count too.
     */
    @Query("SELECT * FROM JobEntity WHERE startDay IS NULL")
    fun getWithoutDateAndWithoutRetryErrors(): Flow<List<JobEntity>>

    /**
     * Periods include their start day and exclude their end day (days as yyyy-MM-dd).
     */
    @Query("SELECT COUNT(*) FROM JobEntity WHERE startDay >= :startTime AND startDay < :endTime AND status NOT IN (SELECT id FROM status WHERE workflowRole = 2)")
    fun countNotCancelledInsidePeriodWithoutRetryErrors(startTime: String?, endTime: String?): Int

    @Query("SELECT COUNT(*) FROM JobEntity WHERE status IN (:completedStatusesIds) AND startDay >= :startTime AND startDay < :endTime")
    fun countCompletedInsidePeriodWithoutRetryErrors(startTime: String?, endTime: String?, completedStatusesIds: List<Int>): Int

    @Query("SELECT COUNT(*) FROM JobEntity WHERE startDay IS NULL")
    fun countWithoutDateAndWithoutRetryErrors(): LiveData<Int>

    @Query("SELECT * FROM JobEntity WHERE startDay >= :startTime AND startDay < :endTime")
    fun getInsidePeriodWithoutRetryErrors(startTime: String, endTime: String): Flow<List<JobEntity>>

    @Query("SELECT * FROM JobEntity WHERE status IN (SELECT id FROM status WHERE workflowRole != 0) AND pendingUpdate = 0")
    fun getAllCompletedOrCancelledBlocking(): List<JobEntity>

    @Query("SELECT * FROM JobEntity WHERE pendingUpdate = 1")
    fun withUpdatesPending(): List<JobEntity>

    @Query("SELECT * FROM JobEntity WHERE id = :id")
    fun getJobById(id: Long): JobEntity?

    @Query("SELECT * FROM JobEntity WHERE status IN (SELECT id FROM status WHERE name LIKE '%' || :constraint || '%')")
    fun fetchJobsByQueryLikeStatusName(constraint: String): List<JobEntity>

    @Query("SELECT * FROM JobEntity WHERE address LIKE '%' || :constraint || '%' OR poiId IN (SELECT serverId FROM Poi WHERE name LIKE '%' || :constraint || '%')")
    fun fetchJobsByQueryLikePoiName(constraint: String): List<JobEntity>


    fun searchJobs(constraint: String): List<JobEntity> {
        // Matches on the objective and description
        val fromName = fetchJobsByNameOrDescription(constraint)
        // Matches on the status name
        val fromStatus = fetchJobsByQueryLikeStatusName(constraint)
        val fromPoi = fetchJobsByQueryLikePoiName(constraint)
        // distinct relies on JobEntity equality, so a job matching several columns appears once,
        // in first-match order.
        return (fromName + fromStatus + fromPoi).distinct()
    }

    /**
     * Upserts server jobs and returns open jobs absent from the new list and without pending local
     * updates; those are only returned, never deleted here, so the caller decides what to clear.
     */
    fun insertOrUpdate(jobEntities: List<JobEntity>): List<JobEntity> {
        val currentIds = jobEntities.map { it.id }

        val jobsToClear = getAllOpenList().filter {
            // Old entries not present in the new set
            // and that have no pending local updates
            (!currentIds.contains(it.id)) && !it.pendingUpdate
        }

        // Closed jobs with no pending update, and jobs with unsent local edits, are skipped below,
        // so a server copy never overwrites them.
        val entitiesWithUpdatesPending = (getAllCompletedOrCancelledBlocking() + withUpdatesPending())
            .associateBy { it.id }
        jobEntities
            .filter { !entitiesWithUpdatesPending.containsKey(it.id) }
            .forEach { serverEntity ->
                val serverId = serverEntity.id!!
                // Matching is by server id; the existing local row's localId is copied onto the
                // server entity so the update hits that row instead of creating a duplicate.
                getJobById(serverId)?.let {
                    serverEntity.localId = it.localId
                    update(serverEntity)
                } ?: run {
                    // Throws on a null id because of the !! above, so every server entity must
                    // carry an id.
                    insert(serverEntity)
                }
            }

        return jobsToClear
    }

    /**
     * objective and startDay are LIKE patterns; excludeLocalId keeps the job under edit from
     * counting itself. startTime is in epoch seconds.
     */
    @Query("SELECT COUNT(*) FROM JobEntity WHERE objective LIKE :objective AND status IN (SELECT id FROM status WHERE workflowRole = :workflowRole) AND startDay LIKE :startDay AND startDateTime = :startTime AND localId != :excludeLocalId")
    fun countSame(
        objective: String?,
        workflowRole: Int,
        startDay: String?,
        startTime: Long,
        excludeLocalId: Long
    ): Int

    @Query("SELECT COUNT(*) FROM JobEntity WHERE objective LIKE :objective AND status IN (SELECT id FROM status WHERE workflowRole = :workflowRole) AND startDay LIKE :startDay AND startDateTime IS NULL AND localId != :excludeLocalId")
    fun countSameWithoutTime(objective: String?, workflowRole: Int, startDay: String?, excludeLocalId: Long): Int

    @Query("SELECT COUNT(*) FROM JobEntity WHERE objective LIKE :objective AND status IN (SELECT id FROM status WHERE workflowRole = :workflowRole) AND startDay IS NULL AND localId != :excludeLocalId")
    fun countSameWithoutDate(objective: String?, workflowRole: Int, excludeLocalId: Long): Int

    @Delete
    fun delete(jobEntity: JobEntity)

    @Query("DELETE FROM JobEntity")
    fun deleteAll()

    /**
     * Rows with a pending local update are kept, so unsent edits survive a server sync.
     */
    @Query("DELETE FROM JobEntity WHERE id IN (:ids) AND pendingUpdate = 0")
    fun deleteByIds(ids: List<Long>)

    @Query("DELETE FROM JobEntity WHERE id = :jobServerId")
    fun deleteByServerId(jobServerId: Long)

    @Query("UPDATE JobEntity SET poiId = :poiId WHERE localPoiId = :poiLocalId")
    fun updatePoiId(poiId: Long, poiLocalId: Long)

    /**
     * Setting the server id also clears pendingUpdate, marking the local row as synced.
     */
    @Query("UPDATE JobEntity SET id = :jobId, pendingUpdate = 0 WHERE localId = :jobLocalId")
    fun updateServerId(jobLocalId: Long, jobId: Long)

    /**
     * Open jobs are kept regardless of age; day is yyyy-MM-dd.
     */
    @Query("DELETE FROM JobEntity WHERE status NOT IN (SELECT id FROM status WHERE workflowRole = 0) AND startDay < :day")
    fun deleteOlderThan(day: String)
}
