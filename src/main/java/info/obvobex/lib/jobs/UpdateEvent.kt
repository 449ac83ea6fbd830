/*
 * Bundles a status update result with its job and status, plus the previous status id, which may
 * be null.
 */
package info.obvobex.lib.jobs

import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.repository.UpdateJobStatusResult

data class UpdateEvent(
    val updateJobStatusResult: UpdateJobStatusResult,
    val job: Job,
    val jobStatus: JobStatus,
    val previousJobStatusId: Long?
)
