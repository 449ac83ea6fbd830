/*
 * Room row for one set of form answers, tied to a form and optionally to a local job, and flagged
 * as completed and ready to send.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

/**
 * With autoGenerate, inserting a row whose id is 0 lets SQLite assign the key.
 */
@Entity(tableName = "forms_pending")
@TypeConverters(LongArrayListConverter::class)
data class PendingFormEntity(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val responseId: Long,
    val formId: Long,
    val formTitle: String,
    val currentPage: Int,
    val responses: String,
    val localJobId: Long?,
    val customEventGUID: String?,
    val timestamp: Long,
    val completed: Boolean = false,
    val readyToSend: Boolean = false
)
