/*
 * Looks up a job by its local ID through the jobs repository.
 */
package info.obvobex.lib.jobs

internal fun NewJobViewModel.loadJob(localJobId: Long) =
    jobsRepository.getJobByLocalId(localJobId)
