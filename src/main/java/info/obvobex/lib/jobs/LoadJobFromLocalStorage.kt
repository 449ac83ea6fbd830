/*
 * Looks up a job by local ID in the jobs repository, which may return null.
 */
package info.obvobex.lib.jobs

import info.obvobex.lib.jobs.models.Job

internal fun JobViewModel.loadJobFromLocalStorage(localJobId: Long): Job? {
    return jobsRepository.getJobByLocalId(localJobId)
}
