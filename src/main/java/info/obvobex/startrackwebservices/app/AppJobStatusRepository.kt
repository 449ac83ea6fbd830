/*
 * Keeps the local table of job statuses in step with the API and serves it to readers.
 * fetchAndUpdateJobStatuses pulls statuses from the API, orders them by the server's custom order
 * and numbers them by position. It writes them through the DAO together with a preference flag for
 * hiding preset statuses. Readers get the stored rows as a Flow, a list or a workflow-filtered
 * list, each mapped to JobStatus. Shared preferences hold that flag and a last-update timestamp.
 */
package info.obvobex.startrackwebservices.app

import android.content.Context
import android.content.SharedPreferences
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.repository.JobStatusesRepository
import info.obvobex.startrackwebservices.db.JobStatusEntity
import info.obvobex.startrackwebservices.db.JobStatusesDao
import info.obvobex.startrackwebservices.http.jobs.AppApiJobsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AppJobStatusRepository(
    private val jobStatusesDao: JobStatusesDao,
    private val preferences: SharedPreferences,
    private val apiJobsRepository: AppApiJobsRepository
) : JobStatusesRepository {

    companion object {
        private const val KEY_LAST_UPDATE = "job_statuses_last_update"
        private const val KEY_DISABLE_PRESET_JOB_STATUSES = "disable_preset_job_statuses"
    }

    /**
     * Reads and writes go straight to shared preferences, with false when the flag was never
     * stored.
     */
    private var disablePresetJobStatuses: Boolean
        set(value) = preferences.edit().putBoolean(KEY_DISABLE_PRESET_JOB_STATUSES, value).apply()
        get() = preferences.getBoolean(KEY_DISABLE_PRESET_JOB_STATUSES, false)

    override fun getJobStatuses(): Flow<List<JobStatus>> {
        return jobStatusesDao.allAsFlow().map { it.map(JobStatusEntity::toJobStatus) }
    }

    override suspend fun getJobStatusesList(): List<JobStatus> = withContext(Dispatchers.IO) {
        jobStatusesDao.allAsList().map(JobStatusEntity::toJobStatus)
    }

    override suspend fun getCompletedWorkflowJobStatuses(): MutableList<JobStatus> {
        return jobStatusesDao.filteredByWorkflow(1).map(JobStatusEntity::toJobStatus).toMutableList()
    }

    override suspend fun isDisablePresetJobStatuses(): Boolean = disablePresetJobStatuses

    suspend fun fetchAndUpdateJobStatuses(context: Context): Boolean = withContext(Dispatchers.IO) {
        var success = true

        try {
            val response = apiJobsRepository.fetchStatuses()
            // Statuses are sorted by the position of their id in customOrder, and ids absent from
            // it get -1 and come first. Example: customOrder ["7","3"] and ids 3, 7, 9 give 9, 7,
            // 3 with indices 0, 1, 2.
            response.data?.sortedBy { response.customOrder.indexOf(it.id.toString()) }
                ?.mapIndexed { i, status ->
                    status.toJobStatus(index = i)
                }
                ?.also { list ->
                    updateHiddenPresetsValue(response.disablePresetJobStatuses)
                    // The hide-presets flag is stored before the statuses are written.
                    updateJobsStatuses(list)
                } ?: run {
                // A response without data counts as failure and leaves the stored rows and the
                // flag unchanged.
                success = false
            }
        } catch (exception: Exception) {
            // A fetch error stores the three defaults only when no statuses are stored yet, and
            // reports failure.
            if (jobStatusesDao.allAsList().isEmpty()) {
                updateJobsStatuses(generateDefaultStatuses(context))
            }
            success = false
        }

        success
    }

    /**
     * Defaults to 0 when nothing was stored; this class never sets it itself.
     */
    var lastUpdateTimestamp: Long
        set(time) {
            preferences.edit().putLong(KEY_LAST_UPDATE, time).apply()
        }
        get() = preferences.getLong(KEY_LAST_UPDATE, 0L)

    private fun updateHiddenPresetsValue(value: Boolean) {
        disablePresetJobStatuses = value
    }

    private fun updateJobsStatuses(statuses: List<JobStatus>) = jobStatusesDao.updateJobStatuses(statuses.map { it.toJobStatusEntity() })

    private fun generateDefaultStatuses(context: Context): List<JobStatus> = listOf(
        JobStatus.pending(context),
        JobStatus.completed(context),
        JobStatus.cancelled(context)
    )
}
