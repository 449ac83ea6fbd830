package info.obvobex.startrackwebservices.db

import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.models.PoiGroup as LibPoiGroup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

class DbPoiGroupRepository(private val poiGroupDao: PoiGroupDao) : PoiGroupRepository {

    /**
     * Rows that fail to convert are dropped, so the list can be shorter than the table.
     */
    override suspend fun getPoiGroups(): List<LibPoiGroup> {
        return poiGroupDao.getPoiGroups().mapNotNull { it.toLibPoiGroup() }
    }

    override suspend fun getPoiGroup(localId: Long?, serverId: Long?): LibPoiGroup? {
        // A positive server id wins over the local id; ids of zero or below count as absent, and
        // with neither usable the result is null without a query.
        return if (serverId != null && serverId > 0) {
            poiGroupDao.getPoiGroupByServerId(serverId)?.toLibPoiGroup()
        } else if (localId != null && localId > 0) {
            poiGroupDao.getPoiGroupByLocalId(localId)?.toLibPoiGroup()
        } else null
    }

    override suspend fun getPoiGroupsFromServerIds(serverIds: List<Long>): List<LibPoiGroup> {
        return poiGroupDao.getPoiGroupsFromServerIds(serverIds).mapNotNull { it.toLibPoiGroup() }
    }

    override suspend fun insertOrUpdatePoiGroup(poiGroup: LibPoiGroup): Long {
        // Calling this throws NotImplementedError; group creation never goes through this
        // repository.
        TODO("Only used for POI Group creation by library. App doesn't have that feature")
    }

    /**
     * Each emitted list is converted as a whole, with unconvertible rows left out.
     */
    override fun poiGroupsFlow(): Flow<List<LibPoiGroup>> {
        return poiGroupDao.getPoiGroupsAsFlow()
            .mapNotNull { list -> list.mapNotNull { it.toLibPoiGroup() } }
    }
}
