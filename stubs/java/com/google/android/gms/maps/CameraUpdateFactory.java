// Plain stand-in for the Google Maps SDK's CameraUpdateFactory (com.google.android.gms.maps; the SDK
// is a renderer that can't run here), written from the app's calls: camera changes computed on the
// stand-in projection. newLatLngBounds centres on the bounds' centre at the largest zoom that shows
// the whole box inside the view (Projection.VIEW_WIDTH x VIEW_HEIGHT unless a size is given) less
// the padding on each side.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(c -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(c -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(c -> position);
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(c -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(c -> new CameraPosition(c.target, c.zoom + 1f, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(c -> new CameraPosition(c.target, c.zoom - 1f, c.tilt, c.bearing));
    }

    /** Moves the view by x, y px (positive: right, down). */
    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate(c -> new CameraPosition(new Projection(c).fromScreen(
                Projection.VIEW_WIDTH / 2.0 + xPixel, Projection.VIEW_HEIGHT / 2.0 + yPixel), c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return newLatLngBounds(bounds, Projection.VIEW_WIDTH, Projection.VIEW_HEIGHT, padding);
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate(c -> new CameraPosition(bounds.getCenter(), fittingZoom(bounds, width, height, padding), 0f, 0f));
    }

    private static float fittingZoom(LatLngBounds bounds, int width, int height, int padding) {
        double longitudeSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (longitudeSpan < 0) {
            longitudeSpan += 360.0;
        }
        double spanX = longitudeSpan / 360.0;
        double spanY = Projection.worldY(bounds.southwest.latitude) - Projection.worldY(bounds.northeast.latitude);
        double innerWidth = Math.max(1, width - 2 * padding);
        double innerHeight = Math.max(1, height - 2 * padding);
        double zoom = GoogleMap.MAX_ZOOM;
        if (spanX > 0) {
            zoom = Math.min(zoom, log2(innerWidth / (Projection.TILE_SIZE * spanX)));
        }
        if (spanY > 0) {
            zoom = Math.min(zoom, log2(innerHeight / (Projection.TILE_SIZE * spanY)));
        }
        return (float) zoom;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
