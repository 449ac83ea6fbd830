package info.obvobex.lib.jobs.repository

import info.obvobex.lib.jobs.models.JobType
import kotlinx.coroutines.flow.Flow

/**
 * Job types available both as a one-shot list and as a flow.
 */
interface JobTypesRepository {
    /**
     * Gets [JobType]es.
     */
    fun getJobTypes(): List<JobType>

    /**
     * Gets [JobType]es as a flow.
     */
    fun getJobTypesAsFlow(): Flow<List<JobType>>
}
