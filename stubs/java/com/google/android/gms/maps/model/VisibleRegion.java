// Plain stand-in for the Google Maps SDK's VisibleRegion (com.google.android.gms.maps.model; the
// SDK is a renderer that can't run here), written from the app's calls: the four corners of the
// map view on the map ("near" is the bottom edge, "far" the top) and the box around them.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLng nearLeft;
    public final LatLng nearRight;
    public final LatLng farLeft;
    public final LatLng farRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight, LatLngBounds latLngBounds) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }

    /**
     * With no equals here, regions with equal corners are unequal, unlike the SDK's VisibleRegion,
     * which compares them by value.
     */
    @Override
    public String toString() {
        return "VisibleRegion{nearLeft=" + nearLeft + ", nearRight=" + nearRight + ", farLeft=" + farLeft
                + ", farRight=" + farRight + ", latLngBounds=" + latLngBounds + "}";
    }
}
