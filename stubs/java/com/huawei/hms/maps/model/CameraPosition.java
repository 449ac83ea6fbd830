// Plain stand-in for Huawei's CameraPosition (com.huawei.hms.maps.model, not served here), written from the
// app's calls: a camera (target, zoom, tilt, bearing).
package com.huawei.hms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
