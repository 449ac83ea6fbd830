// Plain stand-in for the Google Maps SDK's BitmapDescriptor (com.google.android.gms.maps.model; the
// SDK is a renderer that can't run here), written from the app's calls: it keeps what the icon was
// made from (a bitmap or a drawable resource id), for a test to read.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** Stand-in control: the bitmap the icon was made from, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Stand-in control: the drawable resource the icon was made from, or 0. */
    public int getResourceId() {
        return resourceId;
    }
}
