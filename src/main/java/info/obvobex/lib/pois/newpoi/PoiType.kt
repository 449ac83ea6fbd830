/*
 * Two values, so any switch over the chosen shape must handle both.
 */
package info.obvobex.lib.pois.newpoi

/**
 * The shape chosen for a new POI.
 */
enum class PoiType {
    Circle,
    Polygon
}
