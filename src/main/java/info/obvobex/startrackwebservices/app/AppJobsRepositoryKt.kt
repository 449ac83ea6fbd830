/*
 * Top-level helpers that convert stored job entities into job library models. The JvmName
 * annotation fixes the class name that Java callers use to reach these functions.
 */
@file:JvmName("AppJobsRepositoryKt")

package info.obvobex.startrackwebservices.app

import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.PendingFormOfJob
import info.obvobex.startrackwebservices.db.JobEntity
import info.obvobex.startrackwebservices.db.PendingFormEntity
import info.obvobex.startrackwebservices.db.toJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The caller passes the job id in because localJobId is not taken from the entity's own fields.
 */
internal fun PendingFormEntity.toPendingFormOfJob(jobId: Long): PendingFormOfJob {
    return PendingFormOfJob(
        id = id,
        responseId = responseId,
        formId = formId,
        formTitle = formTitle,
        currentPage = currentPage,
        responses = responses,
        localJobId = jobId,
        timestamp = timestamp,
        completed = completed,
    )
}

/**
 * Converts each emitted list element by element, so an empty list stays empty.
 */
internal fun Flow<List<JobEntity>>.toJobsListFlow(): Flow<List<Job>> {
    return this.map { jobEntities ->
        jobEntities.map { it.toJob() }
    }
}
