/*
 * Contract for loading a jobs JSON schema, which may be absent.
 */
package info.obvobex.lib.jobs.repository

import info.obvobex.lib.jobs.models.JobsJsonSchema

interface JobsJsonSchemaRepository {
    suspend fun getJobsJsonSchemaRepository(): JobsJsonSchema?
}
