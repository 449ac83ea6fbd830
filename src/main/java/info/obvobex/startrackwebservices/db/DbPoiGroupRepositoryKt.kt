/*
 * Converts a stored POI group row, or null, into the library's PoiGroup with the same ids, name
 * and color.
 */
@file:JvmName("DbPoiGroupRepositoryKt")

package info.obvobex.startrackwebservices.db

import info.obvobex.lib.pois.models.PoiGroup as LibPoiGroup

fun PoiGroup?.toLibPoiGroup(): LibPoiGroup? {
    if(this == null) return null
    return LibPoiGroup(
        localId,
        serverId,
        name,
        color
    )
}
