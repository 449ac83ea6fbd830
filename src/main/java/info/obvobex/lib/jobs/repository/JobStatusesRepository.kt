/*
 * Contract for reading job statuses, either as a flow or by suspending calls, plus a flag on
 * disabling preset statuses.
 */
package info.obvobex.lib.jobs.repository

import info.obvobex.lib.jobs.JobStatus
import kotlinx.coroutines.flow.Flow

interface JobStatusesRepository {
    /**
     * Gets [JobStatus]es as a flow.
     */
    fun getJobStatuses(): Flow<List<JobStatus>>

    suspend fun getCompletedWorkflowJobStatuses(): MutableList<JobStatus>

    suspend fun getJobStatusesList(): List<JobStatus>

    suspend fun isDisablePresetJobStatuses(): Boolean

    companion object {
        const val MAX_PRESET_STATUS = 1023
    }
}
