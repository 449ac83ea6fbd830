/*
 * Reads and creates POI groups for the POI library, turning Room rows from poiGroupDao into the
 * library's PoiGroup model through toLibPoiGroup. The reads run on the IO dispatcher, except the
 * server-id batch lookup. The flow re-emits a mapped list each time the DAO's flow emits. Creation
 * asks the server first when an app is given, then inserts the row locally either way.
 */
package info.obvobex.startrackwebservices.db

import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.models.PoiGroup as LibPoiGroup
import info.obvobex.startrackwebservices.app.StartrackApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withContext

/**
 * With [app], groups made through [createPoiGroup] are created on its server first.
 */
class DbPoiGroupRepository(private val poiGroupDao: PoiGroupDao, private val app: StartrackApp? = null) : PoiGroupRepository {

    override suspend fun getPoiGroups(): List<LibPoiGroup> {
        return withContext(Dispatchers.IO) { poiGroupDao.getPoiGroups().mapNotNull { it.toLibPoiGroup() } }
    }

    override suspend fun getPoiGroup(localId: Long?, serverId: Long?): LibPoiGroup? {
        return withContext(Dispatchers.IO) {
            // A positive server id wins over the local id, and zero or negative ids count as
            // absent. So (localId 5, serverId 0) looks up local row 5, and two absent ids give
            // null.
            if (serverId != null && serverId > 0) {
                poiGroupDao.getPoiGroupByServerId(serverId)?.toLibPoiGroup()
            } else if (localId != null && localId > 0) {
                poiGroupDao.getPoiGroupByLocalId(localId)?.toLibPoiGroup()
            } else null
        }
    }

    override suspend fun getPoiGroupsFromServerIds(serverIds: List<Long>): List<LibPoiGroup> {
        return poiGroupDao.getPoiGroupsFromServerIds(serverIds).mapNotNull { it.toLibPoiGroup() }
    }

    override suspend fun insertOrUpdatePoiGroup(poiGroup: LibPoiGroup): Long {
        TODO("Only used for POI Group creation by library. App doesn't have that feature")
    }

    /**
     * Stores the group with the id the server gave it; when the server did not take it, the group
     * is kept on the device only.
     */
    override suspend fun createPoiGroup(name: String, color: String): LibPoiGroup = withContext(Dispatchers.IO) {
        // This is null when there is no app, no api or no id in the reply, and the row is then
        // stored with a null serverId.
        val serverId = app?.api?.createGeofenceGroup(name, color)?.id
        // insert takes a list, so first() picks the generated local id of the one row.
        val localId = poiGroupDao.insert(listOf(PoiGroup(serverId = serverId, name = name, color = color))).first()
        LibPoiGroup(localId, serverId, name, color)
    }

    override fun poiGroupsFlow(): Flow<List<LibPoiGroup>> {
        return poiGroupDao.getPoiGroupsAsFlow()
            .mapNotNull { list -> list.mapNotNull { it.toLibPoiGroup() } }
    }
}
