/*
 * Converts job statuses between the API model, the database entity and the shared JobStatus model.
 * Both conversions into JobStatus replace null job type and user group id lists with empty lists.
 * The API conversion takes its index from the caller instead of from the source object.
 */
@file:JvmName("AppJobStatusRepositoryKt")

package info.obvobex.startrackwebservices.app

import info.obvobex.apirepository.model.ApiJobStatus
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.startrackwebservices.db.JobStatusEntity

fun ApiJobStatus.toJobStatus(index: Int) = JobStatus(
    id = id,
    name = name,
    color = color,
    workflowRole = workflowRole,
    index = index,
    jobTypeIds = jobTypeIds ?: emptyList(),
    userGroupIds = userGroupIds ?: emptyList()
)

fun JobStatusEntity.toJobStatus() = JobStatus(
    id = id,
    name = name,
    color = color,
    workflowRole = workflowRole,
    index = index,
    jobTypeIds = jobTypeIds ?: emptyList(),
    userGroupIds = userGroupIds ?: emptyList()
)

internal fun JobStatus.toJobStatusEntity() = JobStatusEntity(
    id = id,
    name = name,
    color = color,
    workflowRole = workflowRole,
    index = index,
    jobTypeIds = jobTypeIds,
    userGroupIds = userGroupIds
)
