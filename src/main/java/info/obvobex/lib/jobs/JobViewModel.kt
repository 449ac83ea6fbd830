/*
 * Turns a job custom field schema and the job's values into display strings, and maps values while
 * dropping null results into a map sized ahead of time. JobViewModel loads one job, from local
 * storage or else from the network, then fills its LiveData in a fixed order: place and group
 * colour, assigned users, job type name, custom fields, allowed statuses, and finally a live
 * observer of the job's forms. Forms stored through storeFormResult pile up in formResults until
 * changeStatus succeeds. On success they are passed with the current location to
 * jobsRepository.storeJob and then cleared. Each status change result waits in updateEvent until
 * onUpdateEventHandled clears it.
 */
package info.obvobex.lib.jobs

import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import info.obvobex.apirepository.ApiJobsRepository
import info.obvobex.apirepository.model.JobCustomFieldSchema
import info.obvobex.formslib.repository.FormsRepository
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.repository.JobStatusesRepository
import info.obvobex.lib.jobs.repository.JobTypesRepository
import info.obvobex.lib.jobs.repository.JobsRepository
import info.obvobex.lib.jobs.repository.UpdateJobStatusResult
import info.obvobex.lib.jobs.repository.UsersRepository
import info.obvobex.lib.pois.api.ApiPoiRepository
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job as CoroutineJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Int.MAX_VALUE / 2 + 1 is 2^30, the largest power of two an Int can hold; below it, dividing by
 * 0.75 and adding 1 stays within Int range.
 */
private const val INT_MAX_POWER_OF_TWO: Int = Int.MAX_VALUE / 2 + 1

/**
 * Walks the schema's properties, not the job's values, so values with no schema property are
 * dropped; for {a: boolean, b: string} and values {b: 5} the result is {a: noString, b: "5"}.
 */
internal fun JobCustomFieldSchema.generateCustomFieldsWithDefaults(
    customFields: Map<String, Any?>,
    yesString: String,
    noString: String,
): Map<String, String> {
    val result = mutableMapOf<String, String>()

    for ((k, v) in properties) {
        val valueString = if (v.type == "boolean") {
            // Only a Boolean true counts as yes; a missing value, false, or the string "true" all
            // give noString.
            if (customFields[k] == true) yesString else noString
        } else {
            customFields[k]?.toString()
        }
        // Non-boolean properties that are missing or null get no entry at all.
        valueString?.let { result[k] = it }
    }

    return result
}

@PublishedApi
internal inline fun <K, V, R : Any> Map<out K, V>.mapValuesNotNull(transform: (Map.Entry<K, V>) -> R?): Map<K, R> =
    mapValuesNotNullTo(LinkedHashMap(mapCapacity(size)), transform)

@PublishedApi
internal inline fun <K, V, R : Any, M : MutableMap<in K, in R>> Map<out K, V>.mapValuesNotNullTo(destination: M, transform: (Map.Entry<K, V>) -> R?): M {
    for (element in this.entries) {
        val transformed = transform(element)
        if (transformed != null) {
            destination[element.key] = transformed
        }
    }
    return destination
}

/**
 * Gives an initial capacity that lets a hash map with load factor 0.75 hold expectedSize entries
 * without resizing, e.g. 12 gives 12 / 0.75 + 1 = 17.
 */
@PublishedApi
internal fun mapCapacity(expectedSize: Int): Int = when {
    // We are not coercing the value to a valid one and not throwing an exception. It is up to the caller to
    // properly fill the result map and implement it in a way that respects the expected size.
    expectedSize < 0 -> expectedSize
    // Small sizes just get one spare slot, e.g. 2 gives 3.
    expectedSize < 3 -> expectedSize + 1
    expectedSize < INT_MAX_POWER_OF_TWO -> ((expectedSize / 0.75F) + 1.0F).toInt()
    // This is capped as per implementation, undefined if larger than int.max
    else -> Int.MAX_VALUE
}

/**
 * One job of the job screen: its details, place, forms, statuses and the status changes made on
 * it. Forms filled here are kept in [formResults] and attached to the job when it is completed.
 */
class JobViewModel(
    internal val jobsRepository: JobsRepository,
    internal val apiJobsRepository: ApiJobsRepository,
    internal val formsRepository: FormsRepository,
    internal val jobTypesRepository: JobTypesRepository,
    internal val poiRepository: PoiRepository,
    internal val apiPoiRepository: ApiPoiRepository,
    internal val poiGroupRepository: PoiGroupRepository,
    internal val jobStatusesRepository: JobStatusesRepository,
    internal val usersRepository: UsersRepository?,
    internal val authApiClient: AuthApiClient,
) : ViewModel() {

    /**
     * Internal because storeFormResponseId reads the loaded job and POI from it.
     */
    internal val _state = MutableLiveData(JobState())
    val state: LiveData<JobState> = _state

    private val _statusState = MutableLiveData(JobStatusState())
    val statusState: LiveData<JobStatusState> = _statusState

    /**
     * Null while no status change result is waiting to be handled.
     */
    private val _updateEvent = MutableLiveData<UpdateEvent?>()
    val updateEvent: LiveData<UpdateEvent?> = _updateEvent

    /**
     * Stays empty when the job has no custom field values.
     */
    private val _customFields = MutableLiveData<Map<String, String>>(emptyMap())
    val customFields: LiveData<Map<String, String>> = _customFields

    private val _jobTypeName = MutableLiveData<String?>()
    val jobTypeName: LiveData<String?> = _jobTypeName

    /** Forms filled on this screen, in the order they were filled. */
    val formResults: MutableList<FormResult> = mutableListOf()

    /**
     * Kept so that a later observeForms cancels the earlier collector instead of running two.
     */
    private var formsJob: CoroutineJob? = null

    /**
     * Loads the job stored under this local id; when it is not stored, fetches it by its server id.
     */
    fun loadJob(context: Context, localJobId: Long, serverJobId: Long? = null) {
        viewModelScope.launch {
            // Local storage is tried first; the network is tried only when a server id is given,
            // and any network failure becomes null and so shows the not-found error.
            val job = withContext(Dispatchers.IO) {
                loadJobFromLocalStorage(localJobId)
                    ?: serverJobId?.let { id -> runCatching { loadJobFromNetwork(id) }.getOrNull() }
            }
            if (job == null) {
                // Replaces the whole state, so any earlier job, forms or location are dropped.
                _state.value = JobState(isLoading = false, errorMessage = context.getString(R.string.job_was_not_found))
                return@launch
            }
            showJob(context, job)
        }
    }

    private suspend fun showJob(context: Context, job: Job) {
        val (poi, group) = withContext(Dispatchers.IO) {
            // A failure fetching the POI leaves both POI and group colour null instead of failing
            // the load.
            runCatching { fetchPoiAndPoiGroup(job) }.getOrDefault(Pair(null, null))
        }
        // The list of assigned users wins when it is non-empty; otherwise the single assigned user
        // is used, or nothing if that is null too.
        val userIds = job.assignedUserIds.takeIf { !it.isNullOrEmpty() } ?: listOfNotNull(job.assignedUserId)
        val usersText = withContext(Dispatchers.IO) {
            // Null when there is no users repository; users without a name are skipped.
            usersRepository?.getUsersByIds(userIds)?.mapNotNull { it.name }?.joinToString(", ")
        }
        // copy keeps fields set elsewhere, such as forms and location; a blank users text becomes
        // null.
        _state.value = (_state.value ?: JobState()).copy(
            isLoading = false,
            job = job,
            poi = poi,
            poiGroupColor = group?.color,
            assignedUsersText = usersText?.takeIf { it.isNotBlank() },
        )
        _jobTypeName.value = withContext(Dispatchers.IO) {
            // Null when no job type has the job's type id.
            jobTypesRepository.getJobTypes().find { it.id == job.jobTypeId }?.name
        }
        // These run one after another in the same coroutine, so forms are observed only after the
        // statuses are set.
        loadCustomFields(context, job)
        loadStatuses(job)
        observeForms(job)
    }

    private suspend fun loadCustomFields(context: Context, job: Job) {
        // Returns before touching _customFields, which keeps its previous value.
        val values = job.customFields ?: return
        val schema = withContext(Dispatchers.IO) {
            // A schema load failure falls back to an empty schema, which yields an empty map.
            runCatching { loadJobCustomFieldSchema() }.getOrDefault(JobCustomFieldSchema.emptyInstance())
        }
        _customFields.value = customFieldsWithDefaults(schema, values, context)
    }

    private suspend fun loadStatuses(job: Job) {
        val statuses = jobStatusesRepository.getJobStatusesList()
        val presetsDisabled = jobStatusesRepository.isDisablePresetJobStatuses()
        // A null result means group membership is unknown and no status is filtered by group.
        val groupIds = withContext(Dispatchers.IO) { loadUserGroupIds(authApiClient.stsaPrefs.userId) }
        // Statuses of another job type, or of groups the user is not in, are left out
        val allowed = statuses.filter { status ->
            (status.jobTypeIds.isEmpty() || status.jobTypeIds.contains(job.jobTypeId)) &&
                (groupIds == null || status.userGroupIds.isNullOrEmpty() ||
                    groupIds.intersect(status.userGroupIds!!).isNotEmpty() || status.id == job.status)
        }
        // copy keeps completionStatusesState, which the form observer sets on its own.
        _statusState.value = (_statusState.value ?: JobStatusState()).copy(
            isLoading = false,
            status = job.status,
            lastStatusChangeDate = job.lastStatusChangeDate,
            jobStatuses = allowed,
            isPresetStatusesDisabled = presetsDisabled,
        )
    }

    private fun observeForms(job: Job) {
        formsJob?.cancel()
        formsJob = viewModelScope.launch {
            // Emits again whenever either the forms or the pending forms change, once both have
            // emitted at least once.
            combine(
                formsRepository.getSimplifiedFormsDefinitionsByIds(job.formIds),
                jobsRepository.getPendingFormsOfJobAsFlow(job.localId),
            ) { forms, pending -> combineFormsAndPending(forms, pending) }
                .collect { pairs ->
                    _state.value = (_state.value ?: JobState()).copy(forms = pairs)
                    // Completion needs every form of the job filled
                    val notFilled = pairs.count { it.formSummary != null && it.pendingForm?.completed != true }
                    // Counts forms that exist but are not completed; 3 forms with 1 completed
                    // gives FormsNotFilled(2). Entries with a null summary are not counted.
                    val completion = if (notFilled > 0) CompletionStatusesState.FormsNotFilled(notFilled)
                    else CompletionStatusesState.Enabled
                    _statusState.value = (_statusState.value ?: JobStatusState()).copy(completionStatusesState = completion)
                }
        }
    }

    /**
     * The stored location is read when changeStatus runs, so it must be set before then to be
     * saved with the status.
     */
    fun setLocation(location: Location?) {
        _state.value = (_state.value ?: JobState()).copy(location = location)
    }

    /**
     * Keeps a filled form: stored as a completed form, attached to the job when it is completed.
     */
    fun storeFormResult(responses: String, formId: Long, formName: String, timestamp: Long, pendingFormId: Long) {
        viewModelScope.launch {
            val responseId = withContext(Dispatchers.IO) {
                storeFormResponseId(responses, this@JobViewModel, formId, formName, timestamp, pendingFormId)
            }
            // Ids of 0 or below, including -1 from unreadable responses, are not kept.
            if (responseId > 0) formResults.add(FormResult(responseId, formName, timestamp, formId))
        }
    }

    /**
     * Sets the job's status, with the place where it was set; the result comes in [updateEvent].
     */
    fun changeStatus(jobStatus: JobStatus) {
        // Does nothing when no job is loaded.
        val job = _state.value?.job ?: return
        // Read before storing so the event can carry the old status; on success the state reads
        // status and change date back from the same job object.
        val previous = job.status
        viewModelScope.launch {
            val result = try {
                withContext(Dispatchers.IO) { jobsRepository.storeJob(job, jobStatus, formResults, _state.value?.location) }
            } catch (e: Exception) {
                // Any exception is reported as a failed update instead of crashing the coroutine.
                UpdateJobStatusResult.Failed
            }
            if (result == UpdateJobStatusResult.Success) {
                // Cleared only on success, so after a failure the filled forms are sent again on
                // the next attempt.
                formResults.clear()
                _statusState.value = (_statusState.value ?: JobStatusState()).copy(
                    status = job.status,
                    lastStatusChangeDate = job.lastStatusChangeDate,
                )
                _state.value = (_state.value ?: JobState()).copy(job = job)
            }
            // Posted for every result, failures included.
            _updateEvent.value = UpdateEvent(result, job, jobStatus, previous)
        }
    }

    /**
     * LiveData hands its last value to each new observer, so clearing it stops a handled result
     * from being shown again.
     */
    fun onUpdateEventHandled() {
        _updateEvent.value = null
    }
}
