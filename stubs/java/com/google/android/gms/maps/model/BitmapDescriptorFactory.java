// Plain stand-in for the Google Maps SDK's BitmapDescriptorFactory (com.google.android.gms.maps.model;
// the SDK is a renderer that can't run here), written from the app's calls: each factory method
// returns a BitmapDescriptor that keeps its source.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return new BitmapDescriptor(image, 0);
    }

    /**
     * This factory works before any map exists; the SDK's factory throws until MapsInitializer or
     * a map has set it up.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }
}
