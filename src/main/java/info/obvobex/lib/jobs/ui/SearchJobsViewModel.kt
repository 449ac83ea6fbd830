/*
 * Keeps a job search screen in step with the text the user types. updateSearchQuery stores each
 * non-null query and forwards it to the jobs repository, whose search-result flow drives
 * jobsSearchResult. The repository flow is produced on the IO dispatcher. Each emission then sets
 * the initial-message flag from the stored query before being mapped into job items with the POI
 * repositories. The clear-button flag and the job status list are exposed next to the results.
 */
package info.obvobex.lib.jobs.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData

import info.obvobex.lib.jobs.JobStatus
import info.obvobex.lib.jobs.adapters.Item
import info.obvobex.lib.jobs.repository.JobStatusesRepository
import info.obvobex.lib.jobs.repository.JobsRepository
import info.obvobex.lib.jobs.toJobItems
import info.obvobex.lib.log.Logger
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach

class SearchJobsViewModel(
    private val jobsRepository: JobsRepository,
    jobStatusesRepository: JobStatusesRepository,
    logger: Logger?,
    poiRepository: PoiRepository,
    poiGroupRepository: PoiGroupRepository,
) : ViewModel() {
    /**
     * Holds the last non-null query given to updateSearchQuery and is read by the onEach step of
     * every result emission. It starts empty, so the initial message shows until a non-blank query
     * is stored.
     */
    private var searchConstraint: String = ""

    private val _showClearButton = MutableLiveData(false)
    val showClearButton: LiveData<Boolean> = _showClearButton

    private val _initialMessageEnabled = MutableLiveData(true)
    val initialMessageEnabled: LiveData<Boolean> = _initialMessageEnabled

    val jobStatuses: LiveData<List<JobStatus>> = jobStatusesRepository.getJobStatuses().asLiveData()

    val jobsSearchResult: LiveData<List<Item.JobItem>> = jobsRepository
        .getJobsFromSearchQuery()
        .flowOn(Dispatchers.IO)
        // The initial message stays visible while the search text is blank
        .onEach { _initialMessageEnabled.postValue(searchConstraint.trim().isEmpty()) }
        .toJobItems(poiRepository, poiGroupRepository, logger)

    fun updateSearchQuery(constraint: String?) {
        // Both null and "" hide the clear button, but whitespace-only text such as " " shows it,
        // even though the initial-message check trims that text to blank.
        _showClearButton.value = !constraint.isNullOrEmpty()

        // A null constraint changes only the clear button, and the stored query and the repository
        // search stay as they were.
        constraint?.let { query ->
            searchConstraint = query
            jobsRepository.searchJobs(query)
        }
    }

}
