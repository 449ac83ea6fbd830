// Plain stand-in for Huawei's BitmapDescriptorFactory (com.huawei.hms.maps.model, not served here), written from
// the app's calls: an icon that keeps its bitmap.
package com.huawei.hms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
