/*
 * Room entity for the history_event table, where each row records one event with a type from the
 * companion's TYPE_ constants. It also holds a title, an optional extras string and a status that
 * starts as pending. The two secondary constructors are ignored by Room and pass id 0, which
 * autoGenerate treats as unset, so the insert assigns a new id.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "history_event")
class HistoryEventEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long,
    val timestamp: Long,
    val type: Int,
    val title: String,
    val status: Int = STATUS_PENDING,
    val extras: String? = null,
) {

    @Ignore
    constructor(timestamp: Long, type: Int, title: String, extras: String? = null) : this(
        0,
        timestamp,
        type,
        title,
        STATUS_PENDING,
        extras,
    )

    @Ignore
    constructor(timestamp: Long, type: Int, title: String, status: Int, extras: String? = null) : this(
        0,
        timestamp,
        type,
        title,
        status,
        extras,
    )

    companion object {
        const val TYPE_INSPECTION_FORM_FILLED = 1
        const val TYPE_NORMAL_FORM_FILLED = 2
        const val TYPE_REFUEL = 3
        const val TYPE_STATUS_UPDATE = 4
        const val TYPE_JOB_CREATED = 5
        const val TYPE_JOB_EDITED = 6
        const val TYPE_JOB_COMPLETED = 7
        const val TYPE_JOB_CANCELLED = 8
        const val TYPE_CREATE_POI = 9
        const val TYPE_EDIT_POI = 10
        const val TYPE_CREATE_POI_GROUP = 11
        const val TYPE_EDIT_POI_GROUP = 12

        // Status codes are stored in the status column and written by the DAO's status updates,
        // with pending as the default.
        const val STATUS_OK = 0
        const val STATUS_ERROR = 1
        const val STATUS_PENDING = 2
    }
}
