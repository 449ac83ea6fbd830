/*
 * Reads, writes and deletes rows of CompletedForms, including linking forms to jobs through their
 * local job id.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface CompletedFormDao {
    /**
     * Returns the localId that SQLite generated for the new row.
     */
    @Insert
    fun insert(completedForm: CompletedForm) : Long
    @Query("SELECT * FROM CompletedForms")
    fun all() : List<CompletedForm>
    @Delete
    fun delete(completedForm: CompletedForm)

    /**
     * Copies a job's server id onto every form tied to its local id; passing a null id clears the
     * link.
     */
    @Query("UPDATE CompletedForms SET jobId = :id WHERE localJobId = :localId")
    fun updateJobIdOfFormsByLocalJobId(localId: Long, id:Long?)
    @Query("SELECT * FROM CompletedForms WHERE localId = :dbId")
    fun getByDatabaseId(dbId: Long) : CompletedForm

    @Query("UPDATE CompletedForms SET localJobId = :localJobId, eventId = :historyEventId WHERE localId = :formId")
    fun updateLocalJobIdAndEventIdOfForm(formId: Long, localJobId:Long, historyEventId:Long)

    @Query("SELECT * FROM CompletedForms WHERE localJobId = :localId")
    fun getByLocalJobId(localId: Long): List<CompletedForm>
    @Query("SELECT count(*) FROM CompletedForms")
    fun count(): Int
    /**
     * Returns the form with the smallest timestamp.
     */
    @Query("SELECT * FROM CompletedForms ORDER BY timestamp LIMIT 1")
    fun next(): CompletedForm

    @Query("DELETE FROM CompletedForms WHERE jobId is NULL AND userRole = :type")
    fun deleteWithoutJobByType(type: Int)
    /**
     * Removes forms of type 0 (the userRole column) that have no server job id.
     */
    fun deleteNormalWithoutJob() = deleteWithoutJobByType(0)

}
