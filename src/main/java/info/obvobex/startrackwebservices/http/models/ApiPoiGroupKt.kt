/*
 * Converts API POI groups into GeofenceGroup models, taking each id from outside because
 * ApiPoiGroup has no id of its own.
 */
package info.obvobex.startrackwebservices.http.models

import info.obvobex.startrackwebservices.models.GeofenceGroup

/**
 * The caller supplies the id, and place_cnt is stored as its decimal string, so 5 becomes "5".
 */
fun ApiPoiGroup.toGeofenceGroup(id: Long) : GeofenceGroup {
    val newGroup = GeofenceGroup(id, this.name, this.color)
    newGroup.place_cnt = this.place_cnt.toString()
    return newGroup
}

/**
 * Each map key becomes a group id, the list follows the map's iteration order, and an empty map
 * gives an empty list.
 */
fun Map<Long, ApiPoiGroup> .toPoiGroupList() : List<GeofenceGroup> {
    val resMap = mutableListOf<GeofenceGroup>()

    for ((key, value) in this) {
        val group = GeofenceGroup(key, value.name, value.color)
        group.place_cnt = value.place_cnt.toString()
        resMap.add(group)
    }

    return resMap
}
