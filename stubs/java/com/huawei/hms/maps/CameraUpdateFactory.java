// Plain stand-in for Huawei's CameraUpdateFactory (com.huawei.hms.maps, not served here), written
// from the app's calls: camera changes computed on the stand-in Projection. newLatLngBounds centres
// the box and takes the largest zoom that shows all of it inside the view (Projection's size unless
// one is given) less the padding on each side.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(c -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(c -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(c -> position);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(c -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(c -> new CameraPosition(c.target, c.zoom + 1f, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(c -> new CameraPosition(c.target, c.zoom - 1f, c.tilt, c.bearing));
    }

    /** Moves the view by x, y px (positive: right, down). */
    public static CameraUpdate scrollBy(float x, float y) {
        return new CameraUpdate(c -> new CameraPosition(new Projection(c).fromScreen(
                Projection.VIEW_WIDTH / 2.0 + x, Projection.VIEW_HEIGHT / 2.0 + y), c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // The size is Projection's fixed view size, where the SDK uses the laid-out size of the
        // map view.
        return newLatLngBounds(bounds, Projection.VIEW_WIDTH, Projection.VIEW_HEIGHT, padding);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        if (east < west) {
            east += 1.0;
        }
        double zoom = Math.min(HuaweiMap.MAX_ZOOM, Math.min(
                log2(Math.max(1, width - 2 * padding) / (Projection.TILE_SIZE * Math.max(east - west, 1e-9))),
                log2(Math.max(1, height - 2 * padding) / (Projection.TILE_SIZE * Math.max(south - north, 1e-9)))));
        LatLng centre = Projection.latLngAt((west + east) / 2, (north + south) / 2);
        return new CameraUpdate(c -> new CameraPosition(centre, (float) zoom, 0f, 0f));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
