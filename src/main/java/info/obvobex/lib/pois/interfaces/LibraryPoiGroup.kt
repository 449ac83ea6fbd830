/*
 * Minimal group contract: a local id, an optional server id, a name and a color.
 */
package info.obvobex.lib.pois.interfaces

/**
 * A POI group as the POI library shows it; color is "#RRGGBB".
 */
interface LibraryPoiGroup {
    val localId: Long
    val serverId: Long?
    val name: String
    val color: String
}
