/*
 * Finds where a closed polygon's edges cross each other, treating longitude as x and latitude as y
 * on a plane. findSelfIntersection builds the edge list including the closing edge and pairs every
 * edge with every other. It drops pairs that share an endpoint and passes the rest to
 * findLineIntersection, which solves the two segments' parametric equations.
 */
package info.obvobex.lib.pois.utils

import com.google.android.gms.maps.model.LatLng

internal object MapUtils {

    fun findSelfIntersection(vertices: List<LatLng>): List<LatLng> {
        // With fewer than four vertices there are no two edges without a shared vertex, so there
        // is nothing to test.
        if (vertices.size < 4)
            return emptyList()

        // Consecutive vertices form the polygon edges; the last one closes back to the first point
        val firstPoint = vertices.first()
        // For [A,B,C,D] this gives A-B, B-C, C-D, and the partial window [D] becomes the closing
        // edge D-A.
        val lineSegments = vertices.windowed(2, step = 1, partialWindows = true) {
            it[0] to (it.getOrNull(1) ?: firstPoint)
        }

        // Every ordered pair is formed, n² in all, so each crossing pair is tested in both orders
        // and yields a point for each.
        val possibleValidSegments = lineSegments.map { l ->
            lineSegments.map { r ->
                l to r
            }
        }.flatten()

        // Only pairs of edges that share no endpoint can truly intersect
        val actualValidSegments = possibleValidSegments.filter {
            // Requiring four distinct endpoints excludes an edge paired with itself, adjacent
            // edges and edges with repeated vertices.
            listOf(
                    it.first.first,
                    it.first.second,
                    it.second.first,
                    it.second.second
            ).distinct().size == 4
        }

        return actualValidSegments.mapNotNull {
            findLineIntersection(it.first.first, it.first.second, it.second.first, it.second.second)
        }
    }

    // Intersection point of two segments, or null if they are parallel or don't cross
    private fun findLineIntersection(firstStart: LatLng, firstEnd: LatLng, secondStart: LatLng, secondEnd: LatLng): LatLng? {
        // A zero denominator means the segments are parallel or collinear.
        val denominator = ((firstEnd.longitude - firstStart.longitude) * (secondEnd.latitude - secondStart.latitude)) -
                ((firstEnd.latitude - firstStart.latitude) * (secondEnd.longitude - secondStart.longitude))

        if (denominator == 0.0) {
            return null
        }

        val numerator1 = ((firstStart.latitude - secondStart.latitude) * (secondEnd.longitude - secondStart.longitude)) -
                ((firstStart.longitude - secondStart.longitude) * (secondEnd.latitude - secondStart.latitude))

        val numerator2 = ((firstStart.latitude - secondStart.latitude) * (firstEnd.longitude - firstStart.longitude)) -
                ((firstStart.longitude - secondStart.longitude) * (firstEnd.latitude - firstStart.latitude))

        // For example, (lat,lon) (0,0)-(2,2) against (0,2)-(2,0) gives a denominator of 8 and both
        // numerators 4, so r = s = 0.5 and the result is (1,1).
        val r = numerator1 / denominator
        val s = numerator2 / denominator

        // r and s are positions along each segment, and outside 0..1 the lines meet beyond a
        // segment's end. Touching at an endpoint still counts.
        if (r < 0 || r > 1 || s < 0 || s > 1) {
            return null
        }

        val lon = firstStart.longitude + (r * (firstEnd.longitude - firstStart.longitude))
        val lat = firstStart.latitude + (r * (firstEnd.latitude - firstStart.latitude))

        return LatLng(lat, lon)
    }
}
