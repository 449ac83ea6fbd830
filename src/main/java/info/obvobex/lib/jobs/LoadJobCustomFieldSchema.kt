/*
 * Suspends while fetching the job custom field schema from the jobs repository.
 */
package info.obvobex.lib.jobs

import info.obvobex.apirepository.model.JobCustomFieldSchema

internal suspend fun JobViewModel.loadJobCustomFieldSchema(): JobCustomFieldSchema {
    return jobsRepository.getJobCustomFieldSchema()
}
