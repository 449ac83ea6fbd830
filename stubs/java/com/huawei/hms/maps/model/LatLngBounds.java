// Plain stand-in for Huawei's LatLngBounds (com.huawei.hms.maps.model, not served here), written from the
// app's calls: a box from its south-west to its north-east corner.
package com.huawei.hms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
