/*
 * Thin wrappers over the pois library's PolygonUtils that add a distance in metres.
 */
package info.obvobex.formslib.utils

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil

/**
 * Nearest point of a polygon's edges to a location, and the distance to it in metres.
 */
object PolygonUtils {

    fun closestLocationToPolygon(location: LatLng, polygon: List<LatLng>): LatLng =
        info.obvobex.lib.pois.utils.PolygonUtils.closestLocationToPolygon(location, polygon)

    /**
     * An empty polygon gives 0.0 without calling the closest-point search; otherwise SphericalUtil
     * gives the great-circle distance.
     */
    fun shortestDistanceToPolygon(location: LatLng, polygon: List<LatLng>): Double =
        if (polygon.isEmpty()) 0.0
        else SphericalUtil.computeDistanceBetween(location, closestLocationToPolygon(location, polygon))
}
