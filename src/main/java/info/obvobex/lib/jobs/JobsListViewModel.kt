package info.obvobex.lib.jobs

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope

import info.obvobex.apirepository.ApiJobsRepository
import info.obvobex.lib.jobs.adapters.Item
import info.obvobex.lib.jobs.models.Job
import info.obvobex.lib.jobs.models.toJob
import info.obvobex.lib.jobs.repository.JobStatusesRepository
import info.obvobex.lib.jobs.repository.JobsRepository
import info.obvobex.lib.jobs.repository.UsersRepository
import info.obvobex.lib.log.Logger
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository

import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.joda.time.LocalDate

class JobsListViewModel(
    private val apiJobsRepository: ApiJobsRepository,
    private val dbJobsRepository: JobsRepository,
    jobStatusesRepository: JobStatusesRepository,
    private val logger: Logger?,
    private val poiRepository: PoiRepository,
    private val poiGroupRepository: PoiGroupRepository,
    usersRepository: UsersRepository?,
    startTime: String?,
    endTime: String?,
) : ViewModel() {
    private val _swipeRefreshProgressVisibility = MutableLiveData<Boolean>()

    val swipeRefreshProgressVisible: LiveData<Boolean>
        get() = _swipeRefreshProgressVisibility

    val jobStatuses = jobStatusesRepository.getJobStatuses().asLiveData()
    val users = usersRepository?.getUsersAsFlow()?.asLiveData()

    // Ranges ending today or earlier keep the stored order; others use the user's sorting
    val jobs: LiveData<List<Item.JobItem>> =
        if (startTime != null && endTime != null) {
            // Both bounds must be ISO dates such as "2024-05-31"; anything else makes
            // LocalDate.parse throw while the view model is being built.
            val endLocalDate = LocalDate.parse(endTime)
            val today = LocalDate.now()
            // LocalDate compares by calendar day, so an end date equal to today takes this branch
            // and keeps the stored order.
            if (endLocalDate <= today) {
                dbJobsRepository.getJobsWithoutRetryErrors(startTime, endTime)
                    .flowOn(IO)
                    .toJobItems(poiRepository, poiGroupRepository, logger)
            } else {
                dbJobsRepository.getJobsWithoutRetryErrors(startTime, endTime)
                    .flowOn(IO)
                    .toSortedJobItems()
            }
        } else {
            // Without both bounds, all undated jobs are listed, always in the user's order.
            dbJobsRepository.getJobsWithoutDateAndWithoutRetryErrors()
                .flowOn(IO)
                .toSortedJobItems()
        }

    private fun Flow<List<Job>>.toSortedJobItems(): LiveData<List<Item.JobItem>> {
        val sortedJobFlow: Flow<List<Job>> = this.map { jobs ->
            val index = dbJobsRepository.getJobsOrder()
            sortJobsByUserOrder(jobs, index, logger)
        }.flowOn(IO)

        return sortedJobFlow.toJobItems(poiRepository, poiGroupRepository, logger)
    }

    fun updateJobs() {
        viewModelScope.launch {
            withContext(IO) {
                dbJobsRepository.fetchFromNetworkAndUpdate()
            }
            // The spinner is hidden only after the network update returns; if
            // fetchFromNetworkAndUpdate throws, this line is skipped and the spinner stays
            // visible.
            _swipeRefreshProgressVisibility.value = false
        }
    }

    fun updateSingleJob(jobId: Long) {
        viewModelScope.launch {
            withContext(IO) {
                // A job the server does not return leaves the stored copy unchanged.
                val remoteJob = apiJobsRepository.fetchById(jobId)?.toJob()
                if (remoteJob != null) {
                    // fullNotUpdate = false passes the single fetched job as a partial update,
                    // unlike a full refresh.
                    dbJobsRepository.updateJobs(listOf(remoteJob), fullNotUpdate = false)
                }
            }
        }
    }

    fun storeJobsSorting(jobsIndex: Map<Long, Int>) {
        viewModelScope.launch {
            dbJobsRepository.storeJobsOrder(jobsIndex)
        }
    }
}
