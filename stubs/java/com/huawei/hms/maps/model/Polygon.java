// Plain stand-in for Huawei's Polygon (com.huawei.hms.maps.model, not served here), written from the app's
// calls: made by HuaweiMap.addPolygon from its options, which it keeps; remove() takes it off its map.
package com.huawei.hms.maps.model;

import com.huawei.hms.maps.HuaweiMap;

public final class Polygon {

    private final HuaweiMap map;
    private final PolygonOptions options;

    /** Made by HuaweiMap.addPolygon; the app does not call this. */
    public Polygon(HuaweiMap map, PolygonOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.remove(this);
    }
}
