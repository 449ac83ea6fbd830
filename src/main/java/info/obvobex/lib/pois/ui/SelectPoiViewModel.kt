/*
 * Feeds a POI selection screen with POIs, either fetched from the API around a location or found
 * by a local text search. API results first get local group ids filled in from the stored groups.
 * Both sources are then narrowed by optional server-side POI and group id filters, wrapped as
 * SelectablePoi items and passed to a caller callback from viewModelScope. The filters are read
 * only once the fetched list is back, so a setter called while a fetch is pending still applies to
 * that fetch.
 */
package info.obvobex.lib.pois.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import info.obvobex.lib.pois.api.ApiPoiRepository
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.locationrepository.PlainLocation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

internal class SelectPoiViewModel(
        private val poiRepo: PoiRepository,
        private val poiGroupRepo: PoiGroupRepository,
        private val apiPoiRepository: ApiPoiRepository
) : ViewModel() {

    var location: PlainLocation? = null
    private var filterText: String = ""

    private var filterPoiIds: ArrayList<Int>? = null
    private var filterPoiGroupIds: ArrayList<Int>? = null

    /**
     * The flow is collected on the IO dispatcher, and asLiveData collects only while the LiveData
     * has active observers.
     */
    val poiGroups: LiveData<List<PoiGroup>> = poiGroupRepo.poiGroupsFlow()
            .flowOn(Dispatchers.IO)
            .asLiveData()

    fun updateLocation(location: PlainLocation) {
        this.location = location
    }

    /**
     * block is called from a coroutine in viewModelScope, so it runs on the main thread and is
     * skipped if the ViewModel is cleared first.
     */
    fun updatePois(location: PlainLocation, loadAddress: Boolean, block: (List<Item>) -> Unit) {
        this.location = location
        viewModelScope.launch {
            val pois = apiPoiRepository.getPois(location, loadAddress)
            // This must run before filtering and wrapping so the items carry local group ids, and
            // it changes the Poi objects in place.
            associateLocalPoiGroupId(pois)
            block(pois.filterByPoiAndPoiGroupIds().map { SelectablePoi(it) })
        }
    }

    fun searchPoi(hint: String, block: (List<Item>) -> Unit) {
        viewModelScope.launch {
            filterText = hint
            val pois = poiRepo.searchPois(hint)
            block(pois.filterByPoiAndPoiGroupIds().map { SelectablePoi(it) })
        }
    }

    private suspend fun associateLocalPoiGroupId(pois: List<Poi>) {
        val groups = poiGroupRepo.getPoiGroups()
        if (groups.isNotEmpty()) {
            // If two groups share a server id, associateBy keeps the last one.
            val groupsByServerId = groups.associateBy { it.serverId }

            // Only POIs without a positive local group id are changed. For example, localGroupId 0
            // with serverGroupId 12 becomes 4 when the group with serverId 12 has localId 4, and
            // becomes null when no group matches.
            pois.forEach { poi ->
                if (poi.localGroupId == null || poi.localGroupId!! <= 0L) {
                    val group = groupsByServerId[poi.serverGroupId]
                    poi.localGroupId = group?.localId
                }
            }
        }
    }

    fun setFilterByPoiIds(poiIds: ArrayList<Int>?) {
        this.filterPoiIds = poiIds
    }

    fun setFilterByPoiGroupIds(poiGroupIds: ArrayList<Int>?) {
        this.filterPoiGroupIds = poiGroupIds
    }

    private fun List<Poi>.filterByPoiAndPoiGroupIds(): List<Poi> {
        val poiIds = filterPoiIds
        val poiGroupIds = filterPoiGroupIds

        // With both filters null or empty the list is returned as is. Otherwise a POI is kept when
        // its server id is in poiIds or its server group id is in poiGroupIds. For example, poiIds
        // [5] with no group ids keeps serverId 5 and drops serverId 7 in group 3.
        return if (poiIds.isNullOrEmpty() && poiGroupIds.isNullOrEmpty()) {
            this
        } else {
            filter {
                val poiId = it.serverId?.toInt()
                val poiGroupId = it.serverGroupId?.toInt()
                (poiId != null && poiIds != null && poiId in poiIds) ||
                (poiGroupId != null && poiGroupIds != null && poiGroupId in poiGroupIds)
            }
        }
    }

}
