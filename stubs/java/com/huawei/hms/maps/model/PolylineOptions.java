// Plain stand-in for Huawei's PolylineOptions (com.huawei.hms.maps.model, not served here), written from the
// app's calls: a builder that keeps the points, width and colour of the Polyline
// HuaweiMap.addPolyline makes from it.
package com.huawei.hms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    final List<LatLng> points = new ArrayList<>();
    float width;
    int color;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        points.forEach(this.points::add);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
