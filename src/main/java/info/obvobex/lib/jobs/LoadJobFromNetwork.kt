/*
 * Fetches a job from the API by server ID, stores it through the jobs repository, then reads it
 * back.
 */
package info.obvobex.lib.jobs

import info.obvobex.apirepository.model.ApiJob
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.toJob

internal suspend fun JobViewModel.loadJobFromNetwork(serverJobId: Long): Job? {
    val apiJob: ApiJob? = apiJobsRepository.fetchById(serverJobId)
    val job: Job? = apiJob?.toJob()

    // A missing API job or a null conversion returns early, so nothing is stored.
    if (job == null) {
        return null
    }

    jobsRepository.updateJobs(listOf(job), false)

    // Returns the stored copy looked up by server ID, not the converted one.
    return jobsRepository.getJobByServerId(serverJobId)
}
