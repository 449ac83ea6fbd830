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
     * Rows with nsId of -1 or lower are left out; open statuses sort first by id order, newest
     * date within each.
     */
    @Query("SELECT * FROM jobs WHERE nsId > -1 ORDER BY jobStatusId ASC, date DESC")
    fun getAll(): List<JobEntity>

    @Query("SELECT * FROM jobs WHERE localId = :localId")
    fun getJobByLocalId(localId: Long): JobEntity?

    @Query("SELECT * FROM jobs WHERE localId = :localId")
    fun getByLocalIdWithPendingUpdate(localId: Long): JobEntity

    @Insert
    fun insertSingle(jobEntity: JobEntity): Long

    @Insert
    fun insert(vararg jobEntities: JobEntity): List<Long>

    @Update
    fun update(jobEntity: JobEntity): Int

    @Query("SELECT * FROM jobs WHERE date != '' AND (jobStatusId == 1 OR jobStatusId == 3) ORDER BY date DESC")
    fun getAllOpenAndWithStartDate(): List<JobEntity>

    @Query("SELECT * FROM jobs WHERE date != '' AND timeStart != '' AND (jobStatusId == 1 OR jobStatusId == 3) ORDER BY date DESC, timeStart DESC")
    fun getAllOpenAndWithStartDateAndTime(): List<JobEntity>

    @Query("SELECT * FROM jobs WHERE (jobStatusId == 1 OR jobStatusId == 3) ORDER BY date DESC")
    fun getAllOpenList(): List<JobEntity>

    @Query("SELECT * FROM jobs where description LIKE '%' || :constraint || '%'")
    fun fetchJobsByNameOrDescription(constraint: String): List<JobEntity>

    /**
     * Jobs still missing a date, start, end or type detail, with no pending update or retry
     * errors; matches countWithoutDateAndWithoutRetryErrors.
     */
    @Query("SELECT * FROM jobs WHERE pendingUpdate = 0 AND (date == '' OR timeStart == '' OR timeEnd == '' OR jobTypeDetailsId IS NULL) AND retryErrors == 0")
    fun getWithoutDateAndWithoutRetryErrors(): Flow<List<JobEntity>>

    /**
     * BETWEEN on text dates includes both ends and only works when startTime and endTime share the
     * stored date format.
     */
    @Query("SELECT COUNT(*) FROM jobs WHERE pendingUpdate = 0 AND (date != '' AND timeStart != '' AND timeEnd != '' AND jobTypeDetailsId IS NOT NULL) AND retryErrors == 0 AND date BETWEEN :startTime AND :endTime")
    fun countNotCancelledInsidePeriodWithoutRetryErrors(startTime: String, endTime: String): Int

    @Query("SELECT COUNT(*) FROM jobs WHERE jobStatusId IN (:completedStatusesIds) AND pendingUpdate = 0 AND (date != '' AND timeStart != '' AND timeEnd != '' AND jobTypeDetailsId IS NOT NULL) AND retryErrors == 0 AND date BETWEEN :startTime AND :endTime")
    fun countCompletedInsidePeriodWithoutRetryErrors(startTime: String, endTime: String, completedStatusesIds: List<Int>): Int

    @Query("SELECT COUNT(*) FROM jobs WHERE pendingUpdate = 0 AND (date == '' OR timeStart == '' OR timeEnd == '' OR jobTypeDetailsId IS NULL) AND retryErrors == 0")
    fun countWithoutDateAndWithoutRetryErrors(): LiveData<Int>

    @Query("SELECT * FROM jobs WHERE pendingUpdate = 0 AND (date != '' AND timeStart != '' AND timeEnd != '' AND jobTypeDetailsId IS NOT NULL) AND retryErrors == 0 AND date BETWEEN :startTime AND :endTime")
    fun getInsidePeriodWithoutRetryErrors(startTime: String, endTime: String): Flow<List<JobEntity>>

    @Query("SELECT * FROM jobs WHERE (jobStatusId == 3 OR jobStatusId == 17) AND pendingUpdate = 0")
    fun getAllCompletedOrCancelledBlocking(): List<JobEntity>

    @Query("SELECT * FROM jobs WHERE pendingUpdate = 1")
    fun withUpdatesPending(): List<JobEntity>

    @Query("SELECT * FROM jobs WHERE nsId = :id")
    fun getJobById(id: Long): JobEntity?

    @Query("SELECT * FROM jobs where statusReadable LIKE '%' || :constraint || '%'")
    fun fetchJobsByQueryLikeStatusName(constraint: String): List<JobEntity>

    @Query("SELECT * FROM jobs where poiMetadata LIKE '%' || :constraint || '%'")
    fun fetchJobsByQueryLikePoiName(constraint: String): List<JobEntity>


    fun searchJobs(constraint: String): List<JobEntity> {
        // Matches on the description column
        val fromName = fetchJobsByNameOrDescription(constraint)
        // Matches on the status column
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

        // Completed or cancelled jobs (status 3 or 17) with no pending update are skipped below,
        // so a server copy never overwrites them.
        val entitiesWithUpdatesPending = getAllCompletedOrCancelledBlocking()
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
     * objective and startDay are LIKE patterns, so callers may pass wildcards; excludeLocalId
     * keeps the job under edit from counting itself.
     */
    @Query("SELECT COUNT(*) FROM jobs WHERE description LIKE :objective AND jobStatusId == :status AND date LIKE :startDay AND timeStart == :startTime AND localId != :excludeLocalId")
    fun countSame(
        objective: String,
        status: Int,
        startDay: String,
        startTime: Long,
        excludeLocalId: Long
    ): Int

    @Query("SELECT COUNT(*) FROM jobs WHERE description LIKE :objective AND jobStatusId == :status AND date LIKE :startDay AND localId != :excludeLocalId")
    fun countSameWithoutTime(objective: String, status: Int, startDay: String, excludeLocalId: Long): Int

    @Query("SELECT COUNT(*) FROM jobs WHERE description LIKE :objective AND jobStatusId == :status AND date = '' AND timeStart = '' AND localId != :excludeLocalId")
    fun countSameWithoutDate(objective: String, status: Int, excludeLocalId: Long): Int

    @Delete
    fun delete(jobEntity: JobEntity)

    @Query("DELETE FROM jobs")
    fun deleteAll()

    /**
     * Rows with a pending local update are kept even when their id is missing from the list, so
     * unsent edits survive a server sync.
     */
    @Query("DELETE FROM jobs WHERE id NOT IN (:ids) AND localId IN (SELECT localId FROM jobs WHERE pendingUpdate = 0)")
    fun deleteByIds(ids: List<Long>)

    @Query("DELETE FROM jobs WHERE id = :jobServerId")
    fun deleteByServerId(jobServerId: Long)

    @Query("UPDATE jobs SET poiId = :poiId WHERE localId = :poiLocalId")
    fun updatePoiId(poiId: Long, poiLocalId: Long)

    /**
     * Setting the server id also clears pendingUpdate, marking the local row as synced.
     */
    @Query("UPDATE jobs set id = :jobId, pendingUpdate = 0 where localId = :jobLocalId")
    fun updateServerId(jobLocalId: Long, jobId: Long)

    /**
     * Open (1) and status 17 jobs are kept regardless of age; the date comparison is textual, so
     * day must use the same sortable format as the stored dates.
     */
    @Query("DELETE FROM jobs WHERE jobStatusId != 1 AND jobStatusId != 17 AND `date` < :day")
    fun deleteOlderThan(day: String)
}
