// Plain stand-in for Huawei's TileOverlay (com.huawei.hms.maps.model, not served here), written from the app's
// calls: made by HuaweiMap.addTileOverlay from its options, which it keeps; remove() takes it off its
// map.
package com.huawei.hms.maps.model;

import com.huawei.hms.maps.HuaweiMap;

public final class TileOverlay {

    private final HuaweiMap map;
    private final TileOverlayOptions options;

    /** Made by HuaweiMap.addTileOverlay; the app does not call this. */
    public TileOverlay(HuaweiMap map, TileOverlayOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.remove(this);
    }
}
