/*
 * Maps a stored GoogleMap type constant to the maps kit type.
 */
package info.obvobex.startrackwebservices.assetslist

import com.google.android.gms.maps.GoogleMap

import info.obvobex.mapskit.factory.Maps

/**
 * The map type stored by the app (a GoogleMap.MAP_TYPE_* value) as the maps kit type; unknown
 * values give the normal map.
 */
fun Int.toMapsKitMapType(): Maps.Type = when (this) {
    // Only these three values are recognised; anything else falls to NORMAL.
    GoogleMap.MAP_TYPE_SATELLITE -> Maps.Type.SATELLITE
    GoogleMap.MAP_TYPE_HYBRID -> Maps.Type.HYBRID
    GoogleMap.MAP_TYPE_TERRAIN -> Maps.Type.TERRAIN
    else -> Maps.Type.NORMAL
}
