// Plain stand-in for Huawei's Polyline (com.huawei.hms.maps.model, not served here), written from the app's
// calls: made by HuaweiMap.addPolyline from its options, which it keeps; remove() takes it off its
// map.
package com.huawei.hms.maps.model;

import com.huawei.hms.maps.HuaweiMap;

public final class Polyline {

    private final HuaweiMap map;
    private final PolylineOptions options;

    /** Made by HuaweiMap.addPolyline; the app does not call this. */
    public Polyline(HuaweiMap map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.remove(this);
    }
}
