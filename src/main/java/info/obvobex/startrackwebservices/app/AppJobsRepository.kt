/*
 * Keeps the app's jobs in a local database and in shared preferences, and implements
 * JobsRepository on top of several DAOs and a network API repository. Reads turn DAO entities into
 * Job models. The writes in insert, update and storeJob first insert a history event, put its id
 * on the job entity and save the job, then schedule JobsUploadWorker for that local job id when
 * the save reports a positive result. Server jobs arrive through fetchFromNetworkAndUpdate, which
 * converts them and passes them to updateJobs. Search works through one shared state flow:
 * searchJobs sets the text, and getJobsFromSearchQuery emits debounced results for it.
 */
package info.obvobex.startrackwebservices.app

import android.content.Context
import android.content.SharedPreferences
import android.location.Location

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import info.obvobex.apirepository.model.JobCustomFieldSchema
import info.obvobex.lib.jobs.FormResult
import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.PendingFormOfJob
import info.obvobex.lib.jobs.models.SortingOption
import info.obvobex.lib.jobs.models.toJob
import info.obvobex.lib.jobs.repository.JobsRepository
import info.obvobex.lib.jobs.repository.UpdateJobStatusResult
import info.obvobex.startrackwebservices.db.CompletedFormDao
import info.obvobex.startrackwebservices.db.HistoryEventDao
import info.obvobex.startrackwebservices.db.HistoryEventEntity
import info.obvobex.startrackwebservices.db.JobsDao
import info.obvobex.startrackwebservices.db.PendingFormDao
import info.obvobex.startrackwebservices.db.toJob
import info.obvobex.startrackwebservices.db.toJobEntity
import info.obvobex.startrackwebservices.http.jobs.AppApiJobsRepository
import info.obvobex.startrackwebservices.services.JobsUploadWorker

import org.joda.time.LocalDateTime

import timber.log.Timber

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class AppJobsRepository(
	private val context: Context,
	private val sharedPreferences: SharedPreferences,
	private val gson: Gson,
	val jobsDao: JobsDao,
	private val pendingFormDao: PendingFormDao,
	val historyEventDao: HistoryEventDao,
	val completedFormsDao: CompletedFormDao,
	private val apiJobsRepository: AppApiJobsRepository
): JobsRepository {
	
	/**
	 * Holds the latest search text; it starts empty, so getJobsFromSearchQuery emits an empty list
	 * until searchJobs sets non-blank text.
	 */
	private val query = MutableStateFlow("")

	/**
	 * Backed by shared preferences as JSON, so every read parses the stored string and every write
	 * serialises it and saves it asynchronously with apply; when nothing is stored, the getter
	 * returns the empty instance.
	 */
	private var jobCustomFieldSchema: JobCustomFieldSchema
		get() {
			val jsonSchema = sharedPreferences.getString(PREF_JOB_CUSTOM_FIELD_SCHEMA, null)
				?: return JobCustomFieldSchema.emptyInstance()
			return gson.fromJson(jsonSchema, JobCustomFieldSchema::class.java)
		}
		set(json) {
			val jsonSchema = gson.toJson(json)
			sharedPreferences.edit().putString(PREF_JOB_CUSTOM_FIELD_SCHEMA, jsonSchema).apply()
		}
	
	override suspend fun countCompletedInsidePeriodWithoutErrors(
		start: String?,
		end: String?,
		completedJobStatusesIds: List<Int>
	): Int {
		// Runs this count on the IO dispatcher, while the other count methods call the DAO in the
		// caller's context.
		return withContext(Dispatchers.IO) {
			jobsDao.countCompletedInsidePeriodWithoutRetryErrors(
				start,
				end,
				completedJobStatusesIds
			)
		}
	}

	override fun countJobsWithoutDateAndWithoutRetryErrors() =
		jobsDao.countWithoutDateAndWithoutRetryErrors()

	override suspend fun countNotCancelledInsidePeriodWithoutErrors(start: String?, end: String?) =
		jobsDao.countNotCancelledInsidePeriodWithoutRetryErrors(start, end)

	override suspend fun countSame(
		objective: String?,
		workflowRole: Int,
		startDay: String?,
		startTime: Long,
		jobLocalId: Long
	): Int = jobsDao.countSame(objective, workflowRole, startDay, startTime, jobLocalId)

	override suspend fun countSameWithoutDate(
		objective: String?,
		workflowRole: Int,
		jobLocalId: Long
	) = jobsDao.countSameWithoutDate(objective, workflowRole, jobLocalId)

	override suspend fun countSameWithoutTime(
		objective: String?,
		workflowRole: Int,
		startDay: String?,
		jobLocalId: Long
	) = jobsDao.countSameWithoutTime(objective, workflowRole, startDay, jobLocalId)

	override suspend fun fetchFromNetworkAndUpdate() {
		// A null result skips the update entirely, so local jobs stay untouched when the fetch
		// yields nothing.
		apiJobsRepository.fetchJobsAssignedToMe(0)?.let { jobsFromServer ->

			val jobsConverted = jobsFromServer.map { jobFromServer ->
				Timber.i("Items: ${jobFromServer.id} ${jobFromServer.objective} ${jobFromServer.items}")
				jobFromServer.toJob()
			}

			// Passing true makes updateJobs also run its deletion step on the rows it saved.
			updateJobs(jobsConverted, true)
		}
	}

	override suspend fun getAllOpenAndWithStartDateAndTime(): List<Job> =
		jobsDao.getAllOpenAndWithStartDateAndTime().map { it.toJob() }

	override fun getJobByLocalId(localJobId: Long): Job? =
		jobsDao.getJobByLocalId(localJobId)?.toJob()

	override fun getJobByServerId(serverJobId: Long): Job? =
		jobsDao.getJobById(serverJobId)?.toJob()

	override suspend fun getJobCustomFieldSchema(): JobCustomFieldSchema {
		return withContext(Dispatchers.IO) {
			// Tries the server first; on success with data, the schema is also saved to
			// preferences, otherwise the stored schema (or the empty instance) is returned.
			with(apiJobsRepository.fetchPoisJsonSchema()) {
				(if (success && data != null) {
					data.also { jobCustomFieldSchema = it }
				} else {
					jobCustomFieldSchema
				})
			}
		}
	}

	override fun getJobsFromSearchQuery() =
		query
			.debounce(500)
			.map { searchQuery ->
				if (searchQuery.isNotBlank()) {
					// Wraps the text in % wildcards so a pattern match can find it anywhere, e.g.
					// "pump" becomes "%pump%".
					jobsDao.searchJobs("%$searchQuery%").map { jobEntity ->
						jobEntity.toJob()
					}
				} else {
					emptyList()
				}
			}

	/**
	 * Only sets the state flow; results arrive through getJobsFromSearchQuery, and setting the
	 * same text again emits nothing new because state flows skip equal values.
	 */
	override fun searchJobs(query: String) {
		this.query.value = query
	}

	override suspend fun getJobsOrder(): Map<Long, Int> = withContext(Dispatchers.IO) {
		// The default "{}" parses to an empty map when no order is stored.
		val savedOrder = sharedPreferences.getString(PREF_JOBS_CUSTOM_ORDER, "{}")!!
		if (savedOrder.isNotEmpty()) {
			// The TypeToken keeps the generic Map<Long, Int> type so Gson can build a map with
			// Long keys.
			gson.fromJson(savedOrder, object : TypeToken<Map<Long, Int>>() {}.type)
		} else {
			hashMapOf(1L to 4)
		}
	}
	
	override fun getJobsWithoutDateAndWithoutRetryErrors() =
		jobsDao.getWithoutDateAndWithoutRetryErrors().toJobsListFlow()
	
	override fun getJobsWithoutRetryErrors(start: String, end: String) =
		jobsDao.getInsidePeriodWithoutRetryErrors(start, end).toJobsListFlow()
	
	override suspend fun getPendingFormsOfJob(jobId: Long) =
		pendingFormDao.getAllFromJob(jobId).map { pendingFormEntity ->
			pendingFormEntity.toPendingFormOfJob(jobId)
		}
	
	/**
	 * flowOn moves only the upstream DAO flow to IO; the mapping to PendingFormOfJob runs in the
	 * collector's context.
	 */
	override fun getPendingFormsOfJobAsFlow(jobId: Long): Flow<List<PendingFormOfJob>> =
		pendingFormDao.getAllFromJobAsFlow(jobId)
			.flowOn(Dispatchers.IO)
			.map { allFromJob ->
			allFromJob.map { pendingFormEntity ->
				pendingFormEntity.toPendingFormOfJob(jobId)
			}
		}
	
	override suspend fun insert(job: Job): Long {
		val jobEntity = job.toJobEntity(pendingUpdate = true)
		return withContext(Dispatchers.IO) {
			// The history event is inserted before the job so that its generated id can be stored
			// on the job entity.
			val historyEventId =
				historyEventDao.insert(
					HistoryEventEntity(
						timestamp = System.currentTimeMillis(),
						type = 5,
						title = job.objective
					)
				)
			jobEntity.historyEventId = historyEventId
			jobsDao.insertSingle(jobEntity)
		}.also { jobLocalId ->
			if (jobLocalId > 0) {
				// Scheduled only when insertSingle returned a positive id.
				JobsUploadWorker.scheduleJobsUpload(
					context = context,
					jobLocalId = jobLocalId
				)
			}
		}
	}
	
	override suspend fun lastChangedDate(): Long {
		return 0
	}
	
	override fun lastSortingOptionForKey(key: Int): SortingOption {
		// Keys 1 and 2 read their own stored option with HOUR as the default; any other key yields
		// HOUR.
		val lastOption = when (key) {
			1 -> sharedPreferences.getString(PREF_JOBS_TODAY_SORTING, SortingOption.HOUR.name)
			2 -> sharedPreferences.getString(PREF_JOBS_TOMORROW_SORTING, SortingOption.HOUR.name)
			else -> SortingOption.HOUR.name
		}
		return SortingOption.valueOf(lastOption ?: SortingOption.HOUR.name)
	}
	
	override fun setLastSortingOptionForKey(key: Int, sortingOption: SortingOption) {
		// Other keys are ignored, which matches lastSortingOptionForKey returning HOUR for them.
		when (key) {
			1 -> sharedPreferences.edit().putString(PREF_JOBS_TODAY_SORTING, sortingOption.toString()).apply()
			2 -> sharedPreferences.edit().putString(PREF_JOBS_TOMORROW_SORTING, sortingOption.toString()).apply()
		}
	}
	
	override suspend fun storeJob(
		job: Job,
		jobStatus: JobStatus,
		formResponseValues: MutableList<FormResult>,
		location: Location?
	): UpdateJobStatusResult {
		// One timestamp serves both the closed date and the last change date, so the two match
		// exactly.
		val now = LocalDateTime.now()
		if (jobStatus.isEndWorkFlow()) {
			job.closedDateTime = now
		}
		job.lastStatusChangeDate = now
		job.status = jobStatus.id
		job.setLatestLocation(location)
		
		// update records a history event, saves the job with pendingUpdate true and schedules the
		// upload; its row count decides everything below.
		val result = update(job, jobStatus, true)
		
		if (jobStatus.isCompletionWorkFlow()) {
			if (result > 0) {
				// Each form result gets its own history event, and its completed form row is
				// linked to the job's local id and that event.
				formResponseValues.forEach { formResult ->
					
					val historyEventId = withContext(Dispatchers.IO) {
						historyEventDao.insert(
							HistoryEventEntity(
								formResult.timestamp,
								2,
								formResult.formName
							)
						)
					}
					
					withContext(Dispatchers.IO) {
						completedFormsDao.updateLocalJobIdAndEventIdOfForm(
							formResult.responseId,
							job.localId,
							historyEventId
						)
					}
				}
			}
		} else {
			withContext(Dispatchers.IO) {
				// Statuses that are not completions delete completed forms through
				// deleteNormalWithoutJob.
				completedFormsDao.deleteNormalWithoutJob()
			}
		}

		return if (result > 0) {
			UpdateJobStatusResult.Success
		} else {
			UpdateJobStatusResult.Failed
		}
	}
	
	override suspend fun storeJobsOrder(jobsIndex: Map<Long, Int>) {
		withContext(Dispatchers.IO) {
			// commit writes synchronously, which is why this runs on the IO dispatcher; the other
			// preference writes use apply.
			sharedPreferences.edit().putString(
				PREF_JOBS_CUSTOM_ORDER,
				gson.toJson(jobsIndex)
			).commit()
		}
	}

	override suspend fun update(job: Job, jobStatus: JobStatus?, pendingUpdate: Boolean): Int {
		val jobEntity = job.toJobEntity(pendingUpdate = pendingUpdate)
		return withContext(Dispatchers.IO) {

			// History event type: created, completed, cancelled or updated
			val workflowType = if (job.localId == -1L) {
				// The checks run in order, so a job with localId -1 gets type 5 even when its
				// status is a completion.
				5
			} else if (jobStatus?.isCompletionWorkFlow() == true) {
				7
			} else if (jobStatus?.isCancellationWorkFlow() == true) {
				8
			} else {
				6
			}

			// Sets status 0 on this job's existing history events before the new event is
			// inserted.
			historyEventDao.editHistoryEventStatusOfJobByLocalId(jobEntity.localId, 0)
			val historyEventId = historyEventDao.insert(
				HistoryEventEntity(
					timestamp = System.currentTimeMillis(),
					type = workflowType,
					title = jobEntity.objective
				)
			)
			// A null jobStatus keeps the job's own status.
			jobEntity.status = jobStatus?.id ?: job.status
			jobEntity.historyEventId = historyEventId

			jobsDao.update(jobEntity)
		}.also { result ->
			if (result > 0) {
				// Scheduled only when the DAO reports a positive updated row count.
				JobsUploadWorker.scheduleJobsUpload(
					context = context,
					jobLocalId = jobEntity.localId
				)
			}
		}
	}

	override suspend fun updateJobs(jobs: List<Job>, unassignJobs: Boolean) {
		// Rows whose ids match recurrence exceptions are deleted before the new list is saved.
		val recurrenceExceptionIds = getRecurrenceExceptionIds(jobs)
		jobsDao.deleteByIds(recurrenceExceptionIds)

		// Jobs coming from this path are saved with pendingUpdate false.
		val updated = jobsDao.insertOrUpdate(jobs.map { it.toJobEntity(pendingUpdate = false) })

		if (unassignJobs) {
			// Deletes the ids of the rows returned by insertOrUpdate in batches of at most 999,
			// e.g. 2500 ids become calls with 999, 999 and 502.
			updated
				.mapNotNull { it.id }
				.chunked(999)
				.forEach { jobsDao.deleteByIds(it) }
		}
	}

	/**
	 * Each id is the original id plus an exception value, e.g. original 100 with exceptions [3, 7]
	 * gives 103 and 107; jobs missing either part add nothing, and duplicate ids across jobs are
	 * dropped.
	 */
	private fun getRecurrenceExceptionIds(jobs: List<Job>): List<Long> {
		return jobs.mapNotNull { job ->
			val originalId = job.findOriginalJobId()
			val exceptions = job.recurrence?.exceptions
			if (originalId != null && exceptions != null) {
				exceptions.map { originalId + it }
			} else {
				null
			}
		}.flatten().distinct()
	}

	fun resetJobsOrder() {
		// After removal, getJobsOrder falls back to "{}" and returns an empty map.
		sharedPreferences.edit().remove(PREF_JOBS_CUSTOM_ORDER).apply()
	}

	/**
	 * Reads 0 when no value has been stored.
	 */
	var lastUpdateTimestamp: Long
		get() = sharedPreferences.getLong(PREF_JOBS_LAST_UPDATE_TIME, 0)
		set(value) {
			sharedPreferences.edit().putLong(PREF_JOBS_LAST_UPDATE_TIME, value).apply()
		}
	
	/**
	 * Preference keys shared by the getters and setters above; renaming one leaves any value
	 * already stored under the old key unread.
	 */
	companion object {
		private const val PREF_JOBS_LAST_UPDATE_TIME = "jobs_last_update_time"
		private const val PREF_JOBS_CUSTOM_ORDER = "jobs_custom_order"
		private const val PREF_JOBS_TODAY_SORTING = "jobs_today_sorting_option"
		private const val PREF_JOBS_TOMORROW_SORTING = "jobs_tomorrow_sorting_option"
		private const val PREF_JOB_CUSTOM_FIELD_SCHEMA = "job_custom_field_schema"
	}
}
