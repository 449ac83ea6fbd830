// Plain stand-in for Huawei's map circle (com.huawei.hms.maps.model, not served here), written from
// the app's calls: it only keeps its visibility; remove has no map to leave.
package com.huawei.hms.maps.model;

public final class Circle {

    private boolean visible = true;

    public void remove() {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
