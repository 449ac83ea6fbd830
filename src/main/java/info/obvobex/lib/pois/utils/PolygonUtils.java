package info.obvobex.lib.pois.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.List;

/**
 * Geometry helpers for snapping a location onto a polygon's edge. Edge projections use raw
 * latitude and longitude as flat x/y, so they assume edges short enough to treat as planar.
 */
public class PolygonUtils {
    /**
     * Finds the closest position (on the edge) to a given position and a polygon
     *
     * @param location a location outside the polygon
     * @param polygon  coordinates of the polygon
     * @return the closest location to @position with the direction from position
     */
    public static LatLng closestLocationToPolygon(LatLng location, List<LatLng> polygon) {
        LatLng vertices[];
        // A closed ring repeats its first vertex at the end. Dropping that copy keeps the
        // wrap-around neighbour logic below from pairing a vertex with itself. An empty list
        // throws here.
        if (polygon.get(0).equals(polygon.get(polygon.size() - 1))) {
            // Ignore the last one since it's a duplicate
            vertices = new LatLng[polygon.size() - 1];
        } else {
            vertices = new LatLng[polygon.size()];
        }

        // Copies only the distinct vertices. For a closed ring of 5 points, vertices holds the
        // first 4.
        for (int i = 0; i < vertices.length; i++) {
            vertices[i] = polygon.get(i);
        }

        // Find the closest (distance) vertices to our point
        LatLng closestPoint = polygon.get(0);
        // Vertex 0 is the starting candidate, so the loop begins at 1.
        double closest = SphericalUtil.computeDistanceBetween(closestPoint, location);
        int index = 0;

        for (int j = 1; j < vertices.length; j++) {
            LatLng vertice = vertices[j];
            double distance = SphericalUtil.computeDistanceBetween(location, vertice);

            // The strict comparison keeps the earliest vertex when two are equally close.
            if (closest > distance) {
                closestPoint = vertice;
                closest = distance;
                index = j;
            }
        }

        // The neighbours wrap around, so the first and last vertices count as adjacent.
        int prev, next;

        // Assume we have ABC an in convex hull. We find out points on AB and BC
        // which is closer to location
        if (index == 0)
            prev = vertices.length - 1;
        else
            prev = index - 1;

        // The last vertex's next neighbour is vertex 0, which closes the ring.
        if (index == vertices.length - 1)
            next = 0;
        else
            next = index + 1;

        LatLng p1 = vertices[prev];
        LatLng p2 = vertices[next];

        // Get point on each line which is closest to our Location
        p1 = lineSegmentPoint(closestPoint, p1, location);
        // Each of the two edges touching the nearest vertex gets its own nearest point. The closer
        // of the two is taken as the nearest point on the polygon.
        p2 = lineSegmentPoint(closestPoint, p2, location);

        // Choose the line which is closer to our location
        if (SphericalUtil.computeDistanceBetween(location, p1) < SphericalUtil.computeDistanceBetween(location, p2))
            closestPoint = p1;
        else
            closestPoint = p2;

        // Calculate heading from our location to closestPoint
        // Calculate new point with the same bearing but 1m longer
        return SphericalUtil.computeOffset(
                closestPoint,
                1.0,
                SphericalUtil.computeHeading(location, closestPoint)
        );
    }

    /**
     * Dot product of vector a->b with vector b->c, using longitude as x and latitude as y. A
     * positive value means c lies past b when travelling from a to b.
     */
    private static double dot(LatLng a, LatLng b, LatLng c) {
        double ax[] = new double[2];
        double bx[] = new double[2];
        ax[0] = b.longitude - a.longitude;
        ax[1] = b.latitude - a.latitude;
        bx[0] = c.longitude - b.longitude;
        bx[1] = c.latitude - b.latitude;
        return ((ax[0] * bx[0]) + (ax[1] * bx[1]));
    }

    private static LatLng lineSegmentPoint(LatLng start, LatLng end, LatLng point) {
        // If the point projects beyond end, the nearest point on the segment is end itself.
        if (PolygonUtils.dot(start, end, point) > 0)
            return end;

        // If it projects before start, the nearest point is start. Otherwise the foot of the
        // perpendicular lies inside the segment.
        if (PolygonUtils.dot(end, start, point) > 0)
            return start;

        return PolygonUtils.reflectionPoint(start, end, point);
    }

    /**
     * Foot of the perpendicular from c onto line ab, in the same flat lon/lat plane. The case a ==
     * b is handled first because a zero-length edge defines no line.
     */
    private static LatLng reflectionPoint(LatLng a, LatLng b, LatLng c) {
        if (a.equals(b))
            return a;
        // Line ab written as ca*lon + ab*lat = ca1. (ca, ab) is normal to the direction b - a, and
        // the line passes through a.
        double ca = a.latitude - b.latitude;
        double ab = b.longitude - a.longitude;
        double ca1 = a.longitude * ca + a.latitude * ab;
        // The second line passes through c with normal -(b - a). It is therefore perpendicular to
        // ab, and crossing it with ab gives the projection of c.
        double ab2 = -1.0 * ab;
        double ca2 = ab2 * c.longitude + c.latitude * ca;
        return intersection(ca, ab, ca1, ab2, ca, ca2);
    }

    /**
     * Solves p11*x + p12*y = p13 and p21*x + p22*y = p23 by Cramer's rule, with x = longitude and
     * y = latitude. Example: x + 0y = 2 and 0x + y = 3 gives denom 1, lat 3, lon 2.
     */
    private static LatLng intersection(double p11, double p12, double p13, double p21,
                                       double p22, double p23) {

        double denom = p11 * p22 - p21 * p12;

        // A zero determinant means the lines are parallel and have no single crossing point, so
        // null is returned.
        if (denom == 0)
            return null;

        double newLat = (p11 * p23 - p21 * p13) / denom;
        double newLon = (p22 * p13 - p12 * p23) / denom;

        return new LatLng(newLat, newLon);
    }
}
