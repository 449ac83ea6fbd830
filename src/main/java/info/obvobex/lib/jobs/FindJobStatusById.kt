/*
 * Finds a status by id in the full list of statuses, or returns null if none matches.
 */
package info.obvobex.lib.jobs

internal suspend fun findJobStatusById(model: NewJobViewModel, jobStatusId: Long): JobStatus? {
    return model.jobStatusRepository.getJobStatusesList().find { it.id == jobStatusId }
}
