/*
 * Room queries over forms_pending, which holds saved form answers linked to a job by its local id.
 * Rows are looked up by row id, by localJobId alone, or by the localJobId and formId pair. The
 * completed flag separates finished forms from unfinished ones.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingFormDao {
    @Query("SELECT * FROM forms_pending WHERE id = :id")
    fun getById(id: Long): PendingFormEntity?

    @Query("SELECT * FROM forms_pending WHERE completed = 1")
    fun getAllCompleted(): List<PendingFormEntity>

    /**
     * Runs the same query as getById.
     */
    @Query("SELECT * FROM forms_pending WHERE id = :pendingFormId")
    fun getPendingFormById(pendingFormId: Long): PendingFormEntity?

    @Query("SELECT * FROM forms_pending WHERE localJobId = :jobId ORDER BY timestamp DESC")
    fun getAllFromJobAsFlow(jobId: Long): Flow<List<PendingFormEntity>>

    /**
     * Unfinished forms for the job, newest timestamp first.
     */
    @Query("SELECT * FROM forms_pending WHERE completed = 0 AND localJobId = :localJobId ORDER BY timestamp DESC")
    fun getFromJobNotCompleted(localJobId: Long): List<PendingFormEntity>

    /**
     * Only one row is returned; if several unfinished rows share this job and form, the query does
     * not fix which one it is.
     */
    @Query("SELECT * FROM forms_pending WHERE completed = 0 AND localJobId = :localJobId AND formId = :formId")
    fun getSinglePendingFormFromJobNotCompleted(localJobId: Long, formId: Long): PendingFormEntity?

    @Query("SELECT * FROM forms_pending WHERE localJobId = :localJobId AND formId = :formId")
    fun getSinglePendingFormFromJob(localJobId: Long, formId: Long): PendingFormEntity?

    @Query("SELECT * FROM forms_pending WHERE localJobId = :jobId")
    fun getAllFromJob(jobId: Long): List<PendingFormEntity>

    @Delete
    fun delete(pendingForm: PendingFormEntity)

    @Update
    fun update(pendingForm: PendingFormEntity)

    @Insert
    fun insert(pendingForm: PendingFormEntity): Long

    /**
     * Deletes every row for this job and form pair whether completed or not; note that jobLocalId
     * comes first and surveyID is matched against formId.
     */
    @Query("DELETE FROM forms_pending WHERE formId = :surveyID AND localJobId = :jobLocalId")
    fun deleteCompletedForJob(jobLocalId: Long, surveyID: Long)
}
