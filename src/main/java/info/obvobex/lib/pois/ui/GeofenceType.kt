/*
 * Two values, so any switch over the drawn shape must handle both.
 */
package info.obvobex.lib.pois.ui

/**
 * The shape of a POI being drawn: a circle or a polygon.
 */
enum class GeofenceType {
    CIRCULAR,
    POLYGONAL
}
