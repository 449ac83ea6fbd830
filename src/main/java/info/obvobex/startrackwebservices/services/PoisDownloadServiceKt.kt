@file:JvmName("PoisDownloadServiceKt")

package info.obvobex.startrackwebservices.services

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.SphericalUtil
import info.obvobex.lib.pois.network.ApiPoi
import info.obvobex.startrackwebservices.db.Poi
import kotlin.math.sqrt

/**
 * Maps a downloaded POI to a database row and precomputes its southwest and northeast bounds. A
 * round POI gets a square around its circle. Any other POI gets a box around its parsed vertices,
 * or falls back to the circle when no vertex parses. Both shapes are widened by about 100 m on
 * each side. Vertices are read as "longitude latitude" pairs separated by commas, optionally
 * wrapped in double parentheses.
 */
fun ApiPoi.toDbPoi(): Poi {
    val b = bounds()

    return Poi(
            0, id, name, latitude, longitude, radius, isRound,
            null, groupId, corners, area, remoteId, // no local group: 0 breaks the foreign key
            b.southwest.latitude, b.southwest.longitude,
            b.northeast.latitude, b.northeast.longitude
    )
}

private fun info.obvobex.lib.pois.network.ApiPoi.bounds(): LatLngBounds {
    val center = LatLng(latitude, longitude)
    // A non-round POI with no usable vertices falls back to the circle using its radius.
    if (isRound != 1) {
        val vertices = parseVertices()
        if (vertices.isNotEmpty())
            return polygonBounds(center, vertices)
    }
    return circleBounds(center, radius)
}

private fun circleBounds(center: LatLng, radius: Double): LatLngBounds {
    val boundsBuilder = LatLngBounds.Builder()
    // Moving (r + 100)·√2 metres at 45° lands r + 100 metres north and east of the centre. For a
    // radius of 50 that is about 212 m along the diagonal, or 150 m each way. The 225° point
    // mirrors it to the southwest.
    boundsBuilder.include(SphericalUtil.computeOffset(center, (radius + 100) * sqrt(2.0), 45.0))
    boundsBuilder.include(SphericalUtil.computeOffset(center, (radius + 100) * sqrt(2.0), 225.0))
    return boundsBuilder.build()
}

private fun polygonBounds(center: LatLng, vertices: ArrayList<LatLng>?): LatLngBounds {
    val boundsBuilder = LatLngBounds.Builder()
    val pointsBuilder = LatLngBounds.Builder()
    if (vertices == null) {
        pointsBuilder.include(center)
    } else {
        vertices.forEach { pointsBuilder.include(it) }
    }
    val points = pointsBuilder.build()
    // 142 m along the diagonal is about 100 m north and 100 m east, which widens the vertex box by
    // roughly 100 m per side.
    boundsBuilder.include(SphericalUtil.computeOffset(points.northeast, 142.0, 45.0))
    boundsBuilder.include(SphericalUtil.computeOffset(points.southwest, 142.0, 225.0))
    return boundsBuilder.build()
}

private fun info.obvobex.lib.pois.network.ApiPoi.parseVertices(): ArrayList<LatLng> =
        ArrayList<LatLng>().also { vertices ->
            if (!corners.isBlank()) {
                val pointsList =
                        if (corners.contains("(("))
                            // Only the text between the first "((" and the last "))" is kept.
                            corners.substring(corners.indexOf("((") + 2, corners.lastIndexOf("))"))
                        else corners
                pointsList.split(",").dropLastWhile { it.isEmpty() }.forEach {
                    // Each entry is split on spaces with longitude first, so "10.5 45.2" becomes
                    // LatLng(45.2, 10.5). Entries with fewer than two parts are skipped.
                    val m = it.trim().split(" +".toRegex())
                    try {
                        if (m.size >= 2)
                            vertices.add(LatLng(m[1].toDouble(), m[0].toDouble()))
                    } catch (ex: NumberFormatException) {
                        // A malformed number drops only that vertex.
                        ex.printStackTrace()
                    }
                }
            }
        }
