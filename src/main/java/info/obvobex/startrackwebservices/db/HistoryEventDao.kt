/*
 * Reads, adds, deletes and updates history events, newest first through LiveData. It links them to
 * jobs through the historyEventId column of the JobEntity table.
 * editHistoryEventStatusOfJobByLocalId chains two queries: it looks up the job's event id, then
 * sets that event's status.
 */
package info.obvobex.startrackwebservices.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface HistoryEventDao {

    @Query("SELECT * FROM history_event ORDER BY timestamp DESC")
    fun all(): LiveData<List<HistoryEventEntity>>

    @Insert
    fun insert(event: HistoryEventEntity): Long

    @Delete
    fun delete(event: HistoryEventEntity): Int

    @Query("DELETE FROM history_event WHERE id= :eventId")
    fun deleteById(eventId: Long)

    /**
     * Returns the number of rows changed, which is 0 when no event has that id.
     */
    @Query("UPDATE history_event SET status= :status WHERE id= :eventId")
    fun updateStatus(eventId: Long, status: Int): Int

    /**
     * The job keeps the id of its event; null when the job is not stored.
     */
    @Query("SELECT historyEventId FROM JobEntity WHERE localId = :localId LIMIT 1")
    fun getHistoryEventIdByJobLocalId(localId: Long): Long?

    @Query("UPDATE history_event SET status = :historyEventStatus WHERE id = :historyEventId")
    fun updateHistoryEventStatus(historyEventId: Long, historyEventStatus: Int)

    fun editHistoryEventStatusOfJobByLocalId(jobLocalId: Long, historyEventStatus: Int) {
        val historyEventId = getHistoryEventIdByJobLocalId(jobLocalId)
        // A job that is not stored, or that has no event id, is skipped without an error.
        if (historyEventId != null) {
            updateHistoryEventStatus(historyEventId, historyEventStatus)
        }
    }
}
