// Plain stand-in for Huawei's Projection (com.huawei.hms.maps, not served here), written from the
// app's calls: the web Mercator projection of the camera it was taken at (bearing and tilt taken as
// 0) onto a map view of VIEW_WIDTH x VIEW_HEIGHT px with 256-px tiles, one zoom level doubling the
// scale.
package com.huawei.hms.maps;

import android.graphics.Point;

import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.LatLngBounds;
import com.huawei.hms.maps.model.VisibleRegion;

public final class Projection {

    /** The size in px the stand-in map view is taken to have. */
    public static final int VIEW_WIDTH = 1080;
    public static final int VIEW_HEIGHT = 1920;
    static final int TILE_SIZE = 256;

    private final CameraPosition camera;
    private final double scale;

    Projection(CameraPosition camera) {
        this.camera = camera;
        this.scale = TILE_SIZE * Math.pow(2.0, camera.zoom);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreen(0, VIEW_HEIGHT);
        LatLng farRight = fromScreen(VIEW_WIDTH, 0);
        return new VisibleRegion(nearLeft, fromScreen(VIEW_WIDTH, VIEW_HEIGHT), fromScreen(0, 0), farRight,
                new LatLngBounds(nearLeft, farRight));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - worldX(camera.target.longitude);
        dx -= Math.round(dx); // the shorter way round the world
        double dy = worldY(location.latitude) - worldY(camera.target.latitude);
        return new Point((int) Math.round(VIEW_WIDTH / 2.0 + dx * scale), (int) Math.round(VIEW_HEIGHT / 2.0 + dy * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    LatLng fromScreen(double x, double y) {
        return latLngAt(worldX(camera.target.longitude) + (x - VIEW_WIDTH / 2.0) / scale,
                worldY(camera.target.latitude) + (y - VIEW_HEIGHT / 2.0) / scale);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, 0 at the top (the poles are cut at 85.05). */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLngAt(double worldX, double worldY) {
        double y = Math.max(0.0, Math.min(1.0, worldY));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), worldX * 360.0 - 180.0);
    }
}
