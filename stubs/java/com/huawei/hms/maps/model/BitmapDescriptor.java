// Plain stand-in for Huawei's BitmapDescriptor (com.huawei.hms.maps.model, not served here), written from
// the app's calls: it keeps the bitmap the icon was made from.
package com.huawei.hms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
