/*
 * Turns a POI's corner text into Google LatLng points, one per longitude-latitude pair.
 */
package info.obvobex.lib.pois.utils

import com.google.android.gms.maps.model.LatLng

/**
 * POI geometry helpers.
 */
object PoiUtils {

    /**
     * The vertices of a polygon's corners text, pairs of "longitude latitude" separated by commas,
     * maybe wrapped as "POLYGON((...))" (read like Poi.generateVertices). Pairs that do not split in
     * two are skipped.
     */
    @JvmStatic
    fun generateVertices(corners: String): List<LatLng> {
        if (corners.isBlank()) return emptyList()
        var vertices = corners
        if (vertices.contains("((")) {
            // Keeps the text between the first "((" and the last "))", which drops the POLYGON
            // prefix and the closing brackets.
            vertices = vertices.substring(vertices.indexOf("((") + 2, vertices.lastIndexOf("))"))
        }
        return vertices.split(",").mapNotNull {
            val vertex = it.trim().split(" ")
            // Pairs are longitude first, so they are swapped: "13.4 52.5" gives LatLng(52.5,
            // 13.4). Two spaces between the numbers make three pieces, so that pair is skipped,
            // and a non-number throws NumberFormatException.
            if (vertex.size == 2) LatLng(vertex[1].toDouble(), vertex[0].toDouble()) else null
        }
    }
}
