/*
 * Serves the jobs list screen as LiveData of adapter items read from the local job database, plus
 * job statuses, users and the swipe-refresh flag. The start and end strings passed to the
 * constructor pick the source. Jobs with no range, or a range ending after today, are reordered by
 * sortJobsByUserOrder using the stored order map. Jobs in a range ending today or earlier keep the
 * database order. Both paths end in toJobItems, which attaches each job's poi and group color.
 * updateJobs and updateSingleJob write network data into the database, and storeJobsSorting saves
 * the order map that later emissions read.
 */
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
import info.obvobex.lib.jobs.adapters.PoiItem
import info.obvobex.lib.jobs.adapters.toAdapterItem
import kotlinx.coroutines.Dispatchers
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime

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
    /**
     * The only assignment to this is false, made by updateJobs after its network fetch returns.
     */
    private val _swipeRefreshProgressVisibility = MutableLiveData<Boolean>()

    val swipeRefreshProgressVisible: LiveData<Boolean>
        get() = _swipeRefreshProgressVisibility

    val jobStatuses = jobStatusesRepository.getJobStatuses().asLiveData()
    /**
     * This is null when no UsersRepository is passed in, so observers must handle a missing
     * LiveData.
     */
    val users = usersRepository?.getUsersAsFlow()?.asLiveData()

    // Ranges ending today or earlier keep the stored order; others use the user's sorting
    val jobs: LiveData<List<Item.JobItem>> =
        if (startTime != null && endTime != null) {
            // Joda parses an ISO date string here and throws on malformed input, which would fail
            // construction of the view model.
            val endLocalDate = LocalDate.parse(endTime)
            val today = LocalDate.now()
            // The comparison is inclusive, so a range ending exactly today also skips the user
            // order.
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
            // viewModelScope runs on the main dispatcher, so the value is set on the main thread
            // after the IO block returns.
            _swipeRefreshProgressVisibility.value = false
        }
    }

    fun updateSingleJob(jobId: Long) {
        viewModelScope.launch {
            withContext(IO) {
                val remoteJob = apiJobsRepository.fetchById(jobId)?.toJob()
                // When the fetch or conversion gives null, nothing is written and the call ends
                // silently.
                if (remoteJob != null) {
                    dbJobsRepository.updateJobs(listOf(remoteJob), fullNotUpdate = false)
                }
            }
        }
    }

    /**
     * Keys are job localId values and values are positions, the same map sortJobsByUserOrder
     * reads.
     */
    fun storeJobsSorting(jobsIndex: Map<Long, Int>) {
        viewModelScope.launch {
            dbJobsRepository.storeJobsOrder(jobsIndex)
        }
    }
}

/**
 * Calendar days are <= 3000
 */
public val MIN_DAY : LocalDate = LocalDate(1970,1,1)
/**
 * Jobs without a start day fall back to this date, which places them after every dated job when
 * sorting.
 */
public val MAX_DAY : LocalDate = LocalDate(2999,1,1)

public val MIN_DAY_TIME : LocalDateTime = LocalDateTime(1970,1,1, 0,0,0,0)
public val MAX_DAY_TIME : LocalDateTime = LocalDateTime(2999,1,1, 23,59,59,999)

public val MIN_TIME : LocalTime = LocalTime.MIDNIGHT
public val MAX_TIME : LocalTime = LocalTime(23,59,59,999)

/**
 * Returns jobs sorted by it's order. Non-existing jobs inserted based on start day/time.
 */
public fun sortJobsByUserOrder(
    jobs: List<Job>,
    jobsOrder: Map<Long, Int>,
    logger: Logger?
): List<Job> {

    logger?.v("Jobs order: $jobsOrder")

    // Split jobs into those present in the user order and the new ones
    val (existingJobs, newJobs) = jobs.partition {
        // For example, with order {5→0, 9→1} and jobs with localIds [9, 5, 7], existingJobs is [9,
        // 5] and newJobs is [7].
        jobsOrder[it.localId] != null
    }

    // Sort existing jobs back according to index saved in order map
    val existingJobsSortedBack = existingJobs.sortedWith(object : Comparator<Job> {
        // Null keys cannot reach this comparison, because the partition kept only jobs found in
        // the map, so [9, 5] becomes [5, 9].
        override fun compare(a: Job, b: Job): Int = compareValues(jobsOrder[a.localId], jobsOrder[b.localId])
    })
    logger?.v("Existing jobs sorted back $existingJobsSortedBack")

    return insertNewJobsSorted(existingJobsSortedBack, newJobs, logger)
        .also { logger?.v("Final jobs $it") }
}

/**
 * Inserts jobs into currently sorted list of existing jobs.
 */
public fun insertNewJobsSorted(existingJobsSortedBack: List<Job>, newJobs: List<Job>, logger: Logger?): List<Job> {

    // Add jobs that weren't in jobs order by appropriate sorting
    val sortedJobs = existingJobsSortedBack.toMutableList()

    if (newJobs.isNotEmpty()) {
        logger?.v("Existing jobs $existingJobsSortedBack new jobs $newJobs")

        // New jobs are inserted one at a time into the growing list, so each later new job is also
        // placed relative to the earlier inserted ones.
        for (job in newJobs) {
            // The sort key is startDateTime, or the last millisecond of startDay, or of MAX_DAY
            // when both are null.
            val startTime = job.startDateTime ?: (job.startDay ?: MAX_DAY).toLocalDateTime(MAX_TIME)
            logger?.v("New job with time $startTime")

            // Start checking from the end of a list
            val jobSortedIdx = sortedJobs.indexOfLast {

                // Start of a job or the end of its day (if it has no start time)
                val maxStartTime = it.startDateTime ?: (it.startDay ?: MAX_DAY).toLocalDateTime(MAX_TIME)

                val isBeforeExisting = startTime.isBefore(maxStartTime)

                logger?.v("input: $startTime existing: $maxStartTime isBefore: $isBeforeExisting")

                // Last job that doesn't start after the new one
                !isBeforeExisting
            }
            logger?.v("Job nearest index: $jobSortedIdx")

            // New job needs to be at the very beginning
            val insertionIdx = when (jobSortedIdx) {
                -1 -> 0
                else -> if (jobSortedIdx > sortedJobs.size) {
                    sortedJobs.size
                } else {
                    jobSortedIdx + 1
                }
            }

            logger?.v("Add new job $job at position $insertionIdx")
            sortedJobs.add(if (insertionIdx != -1) insertionIdx else 0, job)

            logger?.v("Sorted jobs: $sortedJobs")
        }
    } else {
        logger?.v("No new jobs")
    }
    return sortedJobs
}

/**
 * Each emitted list is mapped job by job. Jobs with a poiId are converted with a PoiItem built
 * from the poi and its group color, and the others are converted without one.
 */
public fun Flow<List<Job>>.toJobItems(
    poiRepository: PoiRepository, poiGroupRepository: PoiGroupRepository, logger: Logger?
) : LiveData<List<Item.JobItem>> {

    // Walk through all jobs and find poi items for them
    return map { jobList ->
        jobList.map { job ->
            if (job.poiId != null) {

                logger?.v("Resolving poi=${job.poiId} for job=${job.id}")

                // Load the poi and its group on the IO dispatcher
                val (poi, group) = withContext(Dispatchers.IO) {
                    val poi = poiRepository.getPoiByIds(job.localPoiId, job.poiId)
                    // A missing poi passes null ids to the group lookup.
                    val group = poiGroupRepository.getPoiGroup(poi?.localGroupId, poi?.serverGroupId)
                    poi to group
                }

                job.toAdapterItem(PoiItem.createOrNull(poi, group?.color))
            } else {
                job.toAdapterItem()
            }
        }
    }

    .flowOn(Dispatchers.IO)
    .asLiveData()
}
