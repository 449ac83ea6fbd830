// Plain stand-in for Huawei's map circle (com.huawei.hms.maps.model, not served here), written from the
// app's calls: made by HuaweiMap.addCircle from its options, which it keeps, with its visibility;
// remove() takes it off its map.
package com.huawei.hms.maps.model;

import com.huawei.hms.maps.HuaweiMap;

public final class Circle {

    private final HuaweiMap map;
    private final CircleOptions options;
    private boolean visible = true;

    /** Made by HuaweiMap.addCircle; the app does not call this. */
    public Circle(HuaweiMap map, CircleOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.remove(this);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
