/*
 * Maps job types between the Room row, the API model and JobType, copying only id and name.
 */
package info.obvobex.startrackwebservices.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import info.obvobex.apirepository.model.ApiJobType
import info.obvobex.lib.jobs.models.JobType

@Entity(tableName = "job_types")
data class JobTypeEntity(
    @PrimaryKey val id: Long,
    val name: String
)

fun JobTypeEntity.toJobType() = JobType(
    id = id,
    name = name
)

/**
 * Goes from the API model straight to JobType, without passing through an entity.
 */
fun ApiJobType.toJobType() = JobType(
    id = id,
    name = name
)

fun JobType.toJobTypeEntity() = JobTypeEntity(
    id = id,
    name = name
)
