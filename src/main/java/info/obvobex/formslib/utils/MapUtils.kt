/*
 * Answers geometric questions about a location and a point of interest whose geofence is either a
 * circle (center and radius in metres) or a polygon built from its corners. Circles go through
 * spherical distance, heading and offset calls, while polygons are turned into vertices and passed
 * to polygon helpers. The closest-point and distance methods all reuse closestPointToCircle, so
 * its inset shapes every circular result.
 */
package info.obvobex.formslib.utils

import android.location.Location

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil
import com.google.maps.android.SphericalUtil.computeDistanceBetween
import com.google.maps.android.SphericalUtil.computeHeading
import com.google.maps.android.SphericalUtil.computeOffset

import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.utils.PoiUtils

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class MapUtils {

    companion object {

        /**
         * Offsets latLng north, east, south and west by distanceFromLocation metres and lets the
         * builder enclose those four points; with 1000 m the box spans about 2000 m on each side.
         */
        fun boundsFromLatLng(latLng: LatLng, distanceFromLocation: Double): LatLngBounds {
            val latLngBoundsBuilder = LatLngBounds.Builder()
            latLngBoundsBuilder.include(computeOffset(latLng, distanceFromLocation, 0.0))
            latLngBoundsBuilder.include(computeOffset(latLng, distanceFromLocation, 90.0))
            latLngBoundsBuilder.include(computeOffset(latLng, distanceFromLocation, 180.0))
            latLngBoundsBuilder.include(computeOffset(latLng, distanceFromLocation, 270.0))
            return latLngBoundsBuilder.build()
        }

        /**
         * A circle with a radius of zero or less never contains anything. Otherwise a point
         * exactly at the radius counts as inside. For polygons, points on an edge also count, and
         * both checks use geodesic edges.
         */
        fun isInsideGeofence(location: LatLng, refPoint: LibraryPoi): Boolean {
            return if (refPoint.isRound) {
                refPoint.radius > 0.0
                        && computeDistanceBetween(location, LatLng(refPoint.latitude, refPoint.longitude)) <= refPoint.radius
            } else {
                val polygon = PoiUtils.generateVertices(refPoint.corners)
                PolyUtil.containsLocation(location, polygon, true)
                        || PolyUtil.isLocationOnEdge(location, polygon, true)
            }
        }

        /**
         * Returns the center itself when the radius is not positive, because such a circle has no
         * edge to project onto.
         */
        fun getClosestPointToGeofence(location: LatLng, refPoint: Poi): LatLng {
            return if (refPoint.isRound) {
                when {
                    refPoint.radius > 0.0 -> closestPointToCircle(
                        location,
                        LatLng(refPoint.latitude, refPoint.longitude),
                        refPoint.radius
                    )
                    else -> LatLng(refPoint.latitude, refPoint.longitude)
                }
            } else {
                PolygonUtils.closestLocationToPolygon(
                    location,
                    PoiUtils.generateVertices(refPoint.corners)
                )
            }
        }

        fun getClosestPointPoi(location: LatLng, refPoint: LibraryPoi): LatLng {
            return if (refPoint.isRound) {
                when {
                    refPoint.radius > 0.0 -> closestPointToCircle(
                        location,
                        LatLng(refPoint.latitude, refPoint.longitude),
                        refPoint.radius
                    )
                    else -> LatLng(refPoint.latitude, refPoint.longitude)
                }
            } else {
                PolygonUtils.closestLocationToPolygon(
                    location,
                    PoiUtils.generateVertices(refPoint.corners)
                )
            }
        }

        /**
         * For a circle this measures to the point two metres inside the edge along the bearing to
         * location, so it is not zero for points inside the circle. A non-positive radius gives
         * 0.0.
         */
        fun shortestDistanceToGeofence(location: LatLng, refPoint: LibraryPoi): Double {
            return if (refPoint.isRound) {
                when {
                    refPoint.radius > 0.0 -> computeDistanceBetween(
                        location, closestPointToCircle(
                            location, LatLng(
                                refPoint.latitude,
                                refPoint.longitude
                            ), refPoint.radius
                        )
                    )
                    else -> 0.0
                }
            } else{
                PolygonUtils.shortestDistanceToPolygon(
                    location,
                    PoiUtils.generateVertices(refPoint.corners)
                )
            }
        }


        /**
         * Moves from the center along the heading toward origin and stops radius - 2 metres out,
         * so the result lies two metres inside the circle boundary.
         */
        fun closestPointToCircle(origin: LatLng, poiCenter: LatLng, radius: Double): LatLng {
            return SphericalUtil.computeOffset(
                poiCenter,
                radius - 2,
                computeHeading(
                    poiCenter,
                    origin
                )
            )
        }

        /**
         * Computes the great-circle midpoint. For example, (0, 0) and (0, 90) give bx = 0 and by =
         * 1, so the latitude is atan2(0, sqrt(2)) = 0 and the longitude is 0 + atan2(1, 1) = 45
         * degrees.
         */
        fun midPoint(location: Location, location1: Location): LatLng {
            val longitude1 = location.longitude
            val latitude1 = location.latitude
            val longitude2 = location1.longitude
            val latitude2 = location1.latitude
            val dLon = Math.toRadians(longitude2 - longitude1)

            //convert to radians
            val rlati1 = Math.toRadians(latitude1)
            val rlati2 = Math.toRadians(latitude2)
            val rlong1 = Math.toRadians(longitude1)
            val bx = cos(rlati2) * cos(dLon)
            val by = cos(rlati2) * sin(dLon)
            val lat3 = atan2(
                (sin(rlati1) + sin(rlati2)),
                sqrt((cos(rlati1) + bx) * (cos(rlati1) + bx) + by * by)
            )
            val lon3 = rlong1 + atan2(by, cos(rlati1) + bx)
            return LatLng(Math.toDegrees(lat3), Math.toDegrees(lon3))
        }

    }
}
