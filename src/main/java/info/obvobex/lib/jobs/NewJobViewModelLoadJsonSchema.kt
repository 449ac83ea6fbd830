/*
 * Fetches the jobs JSON schema from its repository, which may return null.
 */
package info.obvobex.lib.jobs

import info.obvobex.lib.jobs.models.JobsJsonSchema

internal suspend fun NewJobViewModel.loadJsonSchema(): JobsJsonSchema? {
    return jobsJsonSchemaRepository.getJobsJsonSchemaRepository()
}
