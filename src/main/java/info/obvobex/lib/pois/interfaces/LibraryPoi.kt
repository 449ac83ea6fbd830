/*
 * A read-only view of a POI for the library, except localGroupId, which callers may reassign in
 * place.
 */
package info.obvobex.lib.pois.interfaces

/**
 * A POI as the POI library shows and edits it: a circle (center and radius) or a polygon (corners).
 */
interface LibraryPoi {
    val localId: Long
    val serverId: Long?
    val name: String
    val latitude: Double
    val longitude: Double
    val radius: Double
    val isRound: Boolean
    var localGroupId: Long?
    val serverGroupId: Long?
    val corners: String
    val area: Double
    val remoteId: String?
}
