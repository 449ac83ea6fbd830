/*
 * Contract for the stored POI groups: listing, lookup by ids, insert or update, creation, and a
 * flow that emits the current list.
 */
package info.obvobex.lib.pois.data

import info.obvobex.lib.pois.models.PoiGroup

import kotlinx.coroutines.flow.Flow

/**
 * The POI groups stored on the device, implemented by the app.
 */
interface PoiGroupRepository {
    suspend fun getPoiGroups(): List<PoiGroup>

    /**
     * Either id may be null; SavePoiFragment passes both ids it has stored for the POI.
     */
    suspend fun getPoiGroup(poiGroupLocalId: Long?, poiGroupServerId: Long?): PoiGroup?

    suspend fun getPoiGroupsFromServerIds(serverIds: List<Long>): List<PoiGroup>

    suspend fun insertOrUpdatePoiGroup(poiGroup: PoiGroup): Long

    /**
     * Not suspend; the flow carries the list as it changes.
     */
    fun poiGroupsFlow(): Flow<List<PoiGroup>>

    /**
     * Creates a group with color "#RRGGBB" and gives it back as stored.
     */
    suspend fun createPoiGroup(name: String, color: String): PoiGroup
}
