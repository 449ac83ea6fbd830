/*
 * Loads an asset's events one page at a time for a profile screen and exposes them as a single
 * UiState snapshot, which is replaced by a copy on every change. fetchNextEvents runs one
 * coroutine at a time: it loads custom event reasons until one load succeeds, then requests the
 * next page of events on the IO dispatcher. On success the page counter advances, the error flag
 * clears and the new items are appended, and an empty page sets endOfList. On failure only the
 * error flag is set, so the next call asks for the same page again.
 */
package info.obvobex.startrackwebservices.assetprofile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import info.obvobex.startrackwebservices.models.AssetEvent
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.CustomEventReason
import info.obvobex.startrackwebservices.util.DateTool

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AssetProfileViewModel(
    private val asset: AssetModel,
    private val apiAssetEventsRepository: ApiAssetEventsRepository,
    private val apiCustomEventsRepository: ApiCustomEventsRepository
) : ViewModel() {

    companion object {
        /**
         * Passed as the page size on every events request.
         */
        private const val pageSize = 50
    }

    private var hasFetchedCustomEventReasonsSuccessfully = false
    /**
     * Page index sent with the next events request, starting at 0; it only advances after a
     * successful response.
     */
    private var nextPageNum = 0
    private var fetchJob: Job? = null
    /**
     * Captured once at construction, so every page this view model requests uses the same
     * timestamp.
     */
    private val startIsoDate = DateTool.isoDateTimeFromEpoch(System.currentTimeMillis())

    data class UiState(
        val events: List<AssetEvent> = mutableListOf(),
        val customEventReasons: Map<Int, CustomEventReason> = mutableMapOf(),
        var endOfList: Boolean = false,
        var errorLoadingList: Boolean = false
    )

    /**
     * postValue delivers this empty initial state asynchronously on the main thread.
     */
    private val _uiState = MutableLiveData<UiState>().apply {
        postValue(UiState())
    }

    val uiState: LiveData<UiState> get() = _uiState

    /**
     * A call made while a previous fetch is still running is ignored, so each page is requested once.
     */
    fun fetchNextEvents() {
        if (fetchJob?.isActive == true) return
        fetchJob = viewModelScope.launch {
            // Custom event reasons are only fetched until one request succeeds
            if (!hasFetchedCustomEventReasonsSuccessfully) {
                // The request runs on the IO dispatcher, and the result is handled back on
                // viewModelScope's main dispatcher, where the setValue-based extensions below must
                // run.
                withContext(Dispatchers.IO) {
                    apiCustomEventsRepository.fetchCustomEvents()
                }.also {
                    if (it.success && it.data != null) {
                        _uiState.setCustomEvents(it.data)
                        hasFetchedCustomEventReasonsSuccessfully = true
                    }
                }
            }

            withContext(Dispatchers.IO) {
                // Fetch the next page of events for the asset
                apiAssetEventsRepository.fetchEvents(
                    asset.id, startIsoDate, pageSize, nextPageNum
                )
            }.also {
                // A null result and success false are both treated as failure.
                if (it?.success == true) {
                    nextPageNum++
                    _uiState.setErrorLoadingEvents(false)
                    _uiState.appendEventItems(it.data)
                    // An empty page means there are no more events; for example, pages of 50, 50
                    // and 0 items leave nextPageNum at 3 with endOfList true.
                    if (it.data.isEmpty()) {
                        _uiState.setEndOfList(true)
                    }
                } else {
                    _uiState.setErrorLoadingEvents(true)
                }
            }
        }
    }

    private fun MutableLiveData<UiState>.setCustomEvents(customEvents: List<CustomEventReason>) {
        val rMap = mutableMapOf<Int, CustomEventReason>()
        // Keyed by reason id, so a repeated id keeps the last reason in the list.
        customEvents.forEach { rMap[it.id] = it }
        // Replaces the whole reasons map instead of merging into it.
        value = value?.copy(customEventReasons = rMap)
    }

    private fun MutableLiveData<UiState>.setEndOfList(isEndOfList: Boolean) {
        value = value?.copy(endOfList = isEndOfList)
    }

    private fun MutableLiveData<UiState>.setErrorLoadingEvents(error: Boolean) {
        value = value?.copy(errorLoadingList = error)
    }

    private fun MutableLiveData<UiState>.appendEventItems(items: List<AssetEvent>) {
        val preAppendList = value?.events ?: mutableListOf()
        // The plus operator builds a new list, so the previous snapshot's list is left unchanged.
        val postAppendList = preAppendList + items
        value = value?.copy(events = postAppendList)
    }
}
