// Plain stand-in for Huawei's Marker (com.huawei.hms.maps.model, not served here), written from the app's
// calls: made by HuaweiMap.addMarker from its options, which it keeps; showInfoWindow asks its map's
// info window adapter, and remove() takes it off its map.
package com.huawei.hms.maps.model;

import com.huawei.hms.maps.HuaweiMap;

public final class Marker {

    private final HuaweiMap map;
    private final MarkerOptions options;
    private boolean visible = true;

    /** Made by HuaweiMap.addMarker; the app does not call this. */
    public Marker(HuaweiMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void remove() {
        map.remove(this);
    }
}
