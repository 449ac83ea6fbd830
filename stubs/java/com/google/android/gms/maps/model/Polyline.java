// Plain stand-in for the Google Maps SDK's Polyline (com.google.android.gms.maps.model; the SDK is a
// renderer that can't run here), written from the app's calls: made by GoogleMap.addPolyline from
// its options, it keeps a copy of its points (replaceable with setPoints), width and colour;
// remove() takes it off its map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final GoogleMap map;
    private List<LatLng> points;
    /**
     * Width and colour are fixed when the polyline is made; the SDK's Polyline also has setWidth
     * and setColor.
     */
    private final float width;
    private final int color;

    /** Made by GoogleMap.addPolyline; the app does not call this. */
    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        map.getPolylines().remove(this);
    }
}
