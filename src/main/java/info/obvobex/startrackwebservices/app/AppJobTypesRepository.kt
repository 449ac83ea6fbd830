/*
 * Keeps job types in the local database and records when they were last refreshed. Reads go
 * through JobTypeDao and are mapped to library JobType models, either as a single list or as a
 * Flow. updateJobTypes replaces the stored rows through removeAndInsertAll. The refresh time is
 * kept separately in SharedPreferences, so callers set it themselves after an update.
 */
package info.obvobex.startrackwebservices.app

import android.content.SharedPreferences
import info.obvobex.lib.jobs.models.JobType
import info.obvobex.lib.jobs.repository.JobTypesRepository
import info.obvobex.startrackwebservices.db.JobTypeDao
import info.obvobex.startrackwebservices.db.toJobType
import info.obvobex.startrackwebservices.db.toJobTypeEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

class AppJobTypesRepository(
    private val jobTypeDao: JobTypeDao,
    private val preferences: SharedPreferences,
) : JobTypesRepository {
    override fun getJobTypes(): List<JobType> {
        return jobTypeDao.all().map { it.toJobType() }
    }

    /**
     * Both the DAO query and the mapping step run on Dispatchers.IO, so a collector on the main
     * thread does neither.
     */
    override fun getJobTypesAsFlow(): Flow<List<JobType>> {
        return jobTypeDao.allAsFlow()
            .flowOn(Dispatchers.IO)
            .map { list -> list.map { it.toJobType() } }
            .flowOn(Dispatchers.IO)
    }

    fun getLastUpdateTimestamp(): Long {
        // Returns 0 when no refresh time has been saved yet.
        return preferences.getLong(PREF_JOB_TYPES_LAST_UPDATE, 0)
    }

    fun setLastUpdateTimestamp(time: Long) {
        preferences.edit().putLong(PREF_JOB_TYPES_LAST_UPDATE, time).apply()
    }

    fun updateJobTypes(jobTypes: List<JobType>) {
        jobTypeDao.removeAndInsertAll(jobTypes.map { it.toJobTypeEntity() })
    }

    companion object {
        private const val PREF_JOB_TYPES_LAST_UPDATE = "job_types_last_update"
    }
}
