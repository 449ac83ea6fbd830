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
