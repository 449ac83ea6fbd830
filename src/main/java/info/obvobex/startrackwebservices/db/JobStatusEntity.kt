/*
 * Room row for the status table, keyed by id; the two id lists may be null, which is distinct from
 * empty.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "status")
data class JobStatusEntity(
    @PrimaryKey val id: Long,
    val name: String,
    val color: String,
    val workflowRole: Int,
    val index: Int,
    val jobTypeIds: List<Long>?,
    val userGroupIds: List<Long>?
)
