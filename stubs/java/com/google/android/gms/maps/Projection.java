// Plain stand-in for the Google Maps SDK's Projection (com.google.android.gms.maps; the SDK is a
// renderer that can't run here), written from the app's calls: the web Mercator projection of the
// camera it was taken at (bearing and tilt taken as 0) onto a map view of a fixed size,
// VIEW_WIDTH x VIEW_HEIGHT px with 256-px tiles, so one zoom level doubles the scale.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    /** The size in px the stand-in map view is taken to have. */
    public static final int VIEW_WIDTH = 1080;
    public static final int VIEW_HEIGHT = 1920;
    static final int TILE_SIZE = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition camera;
    private final double scale;

    Projection(CameraPosition camera) {
        this.camera = camera;
        this.scale = TILE_SIZE * Math.pow(2.0, camera.zoom);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreen(0, VIEW_HEIGHT);
        LatLng nearRight = fromScreen(VIEW_WIDTH, VIEW_HEIGHT);
        LatLng farLeft = fromScreen(0, 0);
        LatLng farRight = fromScreen(VIEW_WIDTH, 0);
        LatLngBounds bounds;
        if (VIEW_WIDTH >= scale) {
            // the view is wider than the whole world
            bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180.0), new LatLng(farRight.latitude, 179.999999));
        } else {
            bounds = new LatLngBounds(nearLeft, farRight);
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - worldX(camera.target.longitude);
        if (dx >= 0.5) {
            dx -= 1.0;
        } else if (dx < -0.5) {
            dx += 1.0;
        }
        double dy = worldY(location.latitude) - worldY(camera.target.latitude);
        return new Point((int) Math.round(VIEW_WIDTH / 2.0 + dx * scale), (int) Math.round(VIEW_HEIGHT / 2.0 + dy * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    LatLng fromScreen(double x, double y) {
        double wx = worldX(camera.target.longitude) + (x - VIEW_WIDTH / 2.0) / scale;
        double wy = worldY(camera.target.latitude) + (y - VIEW_HEIGHT / 2.0) / scale;
        wy = Math.max(0.0, Math.min(1.0, wy));
        return new LatLng(latitudeOf(wy), wx * 360.0 - 180.0);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, 0 at the top. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
