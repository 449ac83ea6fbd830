/*
 * Holds the new-job form state in LiveData and plain fields, fills it once from a stored job
 * through load, and writes it out through save. The UI changes choices through the setters, and
 * each new job type id re-derives filteredJobStatuses. Custom field values live in an
 * insertion-ordered map, and every change recomputes customFieldsSum against the JSON schema, so
 * there is no sum until load has set a schema. Whether save creates or edits depends only on
 * whether load found a job.
 */
package info.obvobex.lib.jobs

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import info.obvobex.formslib.models.FormSummaryDAO
import info.obvobex.formslib.repository.FormsRepository
import info.obvobex.lib.auth.AuthApiClient
import info.obvobex.lib.jobs.models.Item
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.JobJsonSchemaItem
import info.obvobex.lib.jobs.models.JobType
import info.obvobex.lib.jobs.models.JobsJsonSchema
import info.obvobex.lib.jobs.models.Recurrence
import info.obvobex.lib.jobs.models.User
import info.obvobex.lib.jobs.repository.EditJobResult
import info.obvobex.lib.jobs.repository.JobStatusesRepository
import info.obvobex.lib.jobs.repository.JobTypesRepository
import info.obvobex.lib.jobs.repository.JobsJsonSchemaRepository
import info.obvobex.lib.jobs.repository.JobsRepository
import info.obvobex.lib.jobs.repository.ProductsRepository
import info.obvobex.lib.jobs.repository.UsersRepository
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate
import org.joda.time.LocalTime

fun sumNumericProperties(
    properties: Map<String, JobJsonSchemaItem>?,
    values: Map<String, Any>?,
    sumNumericProperties: Boolean?
): BigDecimal? {
    // Returns null unless the flag is exactly true, so a null flag counts as off, and unless the
    // schema has properties.
    if (sumNumericProperties != true || properties == null) {
        return null
    }

    var sum = BigDecimal(0)
    // Only properties typed "integer" or "number" count. For example, with a:integer=3,
    // b:string="7" and c:number="2.5", the sum is 5.5.
    properties.forEach { (key, item) ->
        when (item.getType()) {
            "integer", "number" -> {
                // The value is parsed from its string form, so both "2.5" and 2.5 add 2.5. A
                // missing or unparseable value such as "abc" adds 0.
                val value = values?.get(key)?.toString()?.toBigDecimalOrNull() ?: BigDecimal(0)
                sum += value
            }
            else -> {}
        }
    }

    // With the flag on but no numeric properties, the result is 0, not null.
    return sum
}

/**
 * The job being created or edited on the new-job screen: what the user has chosen so far, and
 * the save through [JobsRepository.createJob] or [JobsRepository.editJob].
 */
class NewJobViewModel(
    internal val jobsRepository: JobsRepository,
    internal val jobStatusRepository: JobStatusesRepository,
    internal val formsRepository: FormsRepository,
    internal val jobTypesRepository: JobTypesRepository,
    internal val poiRepository: PoiRepository,
    internal val poiGroupRepository: PoiGroupRepository,
    internal val jobsJsonSchemaRepository: JobsJsonSchemaRepository,
    internal val authApiClient: AuthApiClient?,
    internal val usersRepository: UsersRepository?,
    internal val productsRepository: ProductsRepository,
) : ViewModel() {

    /** The job being edited; null while creating one. */
    var job: Job? = null
        /**
         * Only load assigns this, so it stays null for a new job.
         */
        private set

    internal val _selectedStatus = MutableLiveData<JobStatus?>()
    val selectedStatus: LiveData<JobStatus?> = _selectedStatus

    private val _selectedJobTypeId = MutableLiveData<Long?>(null)
    val selectedJobTypeId: LiveData<Long?> = _selectedJobTypeId

    val jobTypes: LiveData<List<JobType>> = jobTypesRepository.getJobTypesAsFlow().asLiveData()

    /** The statuses offered for the chosen job type, to the user's groups. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val filteredJobStatuses: LiveData<List<JobStatus>> = _selectedJobTypeId.asFlow()
        .flatMapLatest { typeId ->
            FilteredJobStatusesMap3(
                FilteredJobStatusesMap2(FilteredJobStatusesMap1(jobStatusRepository.getJobStatuses(), typeId), this),
                this
            )
        }
        .flowOn(Dispatchers.IO)
        .asLiveData()

    /**
     * These are plain fields, not LiveData, so nothing observes them. load copies the start day
     * and the times of day into them.
     */
    var localStartDay: LocalDate? = null
    var localStartTime: LocalTime? = null
    var localEndTime: LocalTime? = null

    internal val _poi = MutableLiveData<Poi?>()
    val poi: LiveData<Poi?> = _poi
    /**
     * This is set only together with _poi, in setPoi and load.
     */
    var poiGroup: PoiGroup? = null
        private set

    private val _forms = MutableLiveData<List<FormSummaryDAO>>(emptyList())
    val forms: LiveData<List<FormSummaryDAO>> = _forms
    /**
     * Returns the current forms list, never null.
     */
    val selectedForms: List<FormSummaryDAO>
        get() = _forms.value ?: emptyList()

    private val _recurrence = MutableLiveData<Recurrence?>()
    val recurrence: LiveData<Recurrence?> = _recurrence

    internal val _assignedUsers = MutableLiveData<List<User>>(emptyList())
    val assignedUsers: LiveData<List<User>> = _assignedUsers

    private val _items = MutableLiveData<List<Item>>(emptyList())
    val items: LiveData<List<Item>> = _items

    private val _jsonSchema = MutableLiveData<JobsJsonSchema?>()
    val jsonSchema: LiveData<JobsJsonSchema?> = _jsonSchema

    /**
     * Insertion order is kept. A null value marks a field that has been cleared. customFields
     * returns this same map behind a read-only type, not a copy.
     */
    private val customFieldValues = linkedMapOf<String, Any?>()
    val customFields: Map<String, Any?>
        get() = customFieldValues

    private val _customFieldsSum = MutableLiveData<BigDecimal?>()
    val customFieldsSum: LiveData<BigDecimal?> = _customFieldsSum

    /**
     * This is set before the first suspension, so a second call to load returns at once, even
     * while the first call is still running.
     */
    private var loaded = false

    /**
     * Fills the screen once: from the stored job when editing, with the default status otherwise.
     */
    suspend fun load(localJobId: Long?) {
        if (loaded) return
        loaded = true
        val job = localJobId?.let { withContext(Dispatchers.IO) { loadJob(it) } }
        this.job = job
        // A failure to load the schema becomes null, and then updateSum does nothing. The schema
        // is set before the custom fields so that updateSum below can compute a sum.
        _jsonSchema.value = withContext(Dispatchers.IO) { runCatching { loadJsonSchema() }.getOrNull() }
        // For a new job, only the default status is set; every other field keeps its initial
        // value.
        if (job == null) {
            _selectedStatus.value = findDefaultStatus()
            return
        }
        // The type id is set before the status, and it drives filteredJobStatuses.
        _selectedJobTypeId.value = job.jobTypeId
        _selectedStatus.value = findJobStatusById(this, job.status)
        localStartDay = job.startDay
        // Only the time part is kept; the date comes from startDay.
        localStartTime = job.startDateTime?.toLocalTime()
        localEndTime = job.endDateTime?.toLocalTime()
        _recurrence.value = job.recurrence
        _items.value = job.items
        // putAll merges into values that setCustomField stored earlier and overwrites keys that
        // match.
        job.customFields?.let { customFieldValues.putAll(it) }
        updateSum()
        _forms.value = withContext(Dispatchers.IO) { retrieveForms(job.formIds) }
        loadAssignedUsers(job)
        // A failure to load the Poi leaves both the Poi and its group null instead of failing
        // load.
        val (poi, group) = withContext(Dispatchers.IO) { runCatching { loadPoiAndPoiGroup(this@NewJobViewModel, job) }.getOrDefault(Pair(null, null)) }
        _poi.value = poi
        poiGroup = group
    }

    fun setSelectedStatus(jobStatus: JobStatus?) {
        _selectedStatus.value = jobStatus
    }

    fun setSelectedJobTypeId(jobTypeId: Long?) {
        _selectedJobTypeId.value = jobTypeId
    }

    fun setPoi(poi: Poi?, group: PoiGroup?) {
        _poi.value = poi
        poiGroup = group
    }

    fun setForms(forms: List<FormSummaryDAO>) {
        _forms.value = forms
    }

    fun removeForm(form: FormSummaryDAO) {
        // Matching is by serverID, so every form with that id is removed. If the given form's
        // serverID is null, every form with a null serverID is removed.
        _forms.value = selectedForms.filter { it.serverID != form.serverID }
    }

    fun setRecurrence(recurrence: Recurrence?) {
        _recurrence.value = recurrence
    }

    fun setAssignedUsers(users: List<User>) {
        _assignedUsers.value = users
    }

    fun setCustomField(name: String, value: Any?) {
        customFieldValues[name] = value
        updateSum()
    }

    /**
     * Without a schema, the previous sum stays as it is.
     */
    private fun updateSum() {
        val schema = _jsonSchema.value ?: return
        // Null values are dropped because sumNumericProperties takes non-null values.
        val values = customFieldValues.entries.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
        _customFieldsSum.value = sumNumericProperties(schema.properties, values, schema.sumNumericProperties)
    }

    /**
     * The assignees to save: the chosen users for a supervisor, otherwise the job's own assignees,
     * or the signed-in user for a new job.
     */
    fun getAssignedUserIds(showSupervisorFields: Boolean): List<Long>? =
        if (showSupervisorFields) {
            // Starts as an empty list, so a supervisor who has picked nobody gets an empty list,
            // not null.
            _assignedUsers.value?.map { it.id }
        } else {
            // For an edited job, its assignedUserIds list is used, or else its single
            // assignedUserId. If both are null, the result is an empty list, not the signed-in
            // user. Only when there is no job does the signed-in user's id apply, and without a
            // client or an id the result is null.
            job?.let { it.assignedUserIds ?: listOfNotNull(it.assignedUserId) }
                ?: authApiClient?.stsaPrefs?.userId?.let { listOf(it) }
        }

    fun addItem(item: Item) {
        _items.value = (_items.value ?: emptyList()) + item
    }

    fun updateItem(index: Int, item: Item) {
        // An index out of range leaves the list unchanged, but the value is still reassigned, so
        // observers are notified.
        _items.value = (_items.value ?: emptyList()).toMutableList().also { if (index in it.indices) it[index] = item }
    }

    fun deleteItem(index: Int) {
        _items.value = (_items.value ?: emptyList()).toMutableList().also { if (index in it.indices) it.removeAt(index) }
    }

    /**
     * Names of required custom fields that have no value.
     */
    fun missingRequiredFields(): List<String> =
        _jsonSchema.value?.required.orEmpty().filter { key ->
            val value = customFieldValues[key]
            // Blank strings count as missing, while non-string values such as 0 count as present.
            value == null || value.toString().isBlank()
        }

    suspend fun save(
        showSupervisorFields: Boolean,
        objective: String,
        description: String,
        address: String,
        contactName: String,
        contactEmail: String,
        phoneNumber: String,
    ): EditJobResult {
        // The items and the job are read before the switch to IO, on the caller's thread.
        val items = _items.value ?: emptyList()
        val job = this.job
        // The checks and the save read the database
        return withContext(Dispatchers.IO) {
            if (job == null) {
                // The create path gets the raw map, including null values, while the edit path
                // below gets a copy with the nulls removed.
                handleCreateNewJobResult(showSupervisorFields, objective, description, address, contactName, contactEmail, phoneNumber, customFieldValues, items)
            } else {
                val values = customFieldValues.entries.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
                editJobResult(showSupervisorFields, job, objective, description, address, contactName, contactEmail, phoneNumber, values, items)
            }
        }
    }
}
