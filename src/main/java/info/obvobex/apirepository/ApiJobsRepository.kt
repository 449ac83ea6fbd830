package info.obvobex.apirepository

import info.obvobex.apirepository.model.ApiJob
import info.obvobex.apirepository.model.SendResult

/**
 * Network-backed job access; nullable results stand for a failed or missing fetch rather than an
 * empty set.
 */
interface ApiJobsRepository {

    // --- READ ---

    suspend fun fetchJobsAssignedToMe(changedDate: Long = 0): List<ApiJob>?

    fun fetchById(id: Long): ApiJob?

    // --- WRITE ---

    /**
     * Creates a new job.
     */
    fun createJob(job: ApiJob): SendResult

    /**
     * Updates an existing job.
     */
    fun updateJob(job: ApiJob): SendResult
}
