/*
 * Maps a JobStatus onto the API model, copying id, name, color, workflow role, job type ids and
 * user group ids field for field.
 */
@file:JvmName("JobStatusesRepositoryKt")

package info.obvobex.lib.jobs.repository

import info.obvobex.lib.jobs.JobStatus

internal fun JobStatus.toActiveApiJobStatus(): info.obvobex.apirepository.model.ApiJobStatus =
    info.obvobex.apirepository.model.ApiJobStatus(
        id = this.id,
        name = this.name,
        color = this.color,
        workflowRole = this.workflowRole,
        jobTypeIds = this.jobTypeIds,
        userGroupIds = this.userGroupIds
    )
