@file:JvmName("DbPoiRepositoryKt")

package info.obvobex.startrackwebservices.db

import info.obvobex.lib.pois.models.Poi as LibPoi

/**
 * The stored isRound integer becomes true only when it equals 1; any other value means not round.
 */
fun Poi?.toLibPoi(): LibPoi? {
    if (this == null) return null
    return LibPoi(
        localId,
        serverId,
        name,
        latitude,
        longitude,
        radius,
        isRound == 1,
        localGroupId,
        serverGroupId,
        corners,
        area,
        remoteId,
        null,
        true,
    )
}

/**
 * The row for a POI of the library, with its bounds; [serverId] replaces the POI's own.
 */
fun LibPoi.toDbPoi(serverId: Long?): Poi = Poi(
    localId, serverId, name, latitude, longitude, radius, if (isRound) 1 else 0,
    localGroupId, serverGroupId, corners, area, remoteId,
    0.0, 0.0, 0.0, 0.0
).also { it.calculateBounds() }
