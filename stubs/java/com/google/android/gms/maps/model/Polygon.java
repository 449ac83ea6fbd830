// Plain stand-in for the Google Maps SDK's Polygon (com.google.android.gms.maps.model; the SDK is a
// renderer that can't run here), written from the app's calls: made by GoogleMap.addPolygon from
// its options, it keeps a copy of their points and colours; remove() takes it off its map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final GoogleMap map;
    /**
     * Points and colours are fixed when the polygon is made; the SDK's Polygon can change them
     * with setPoints, setFillColor, setStrokeColor and setStrokeWidth.
     */
    private final List<LatLng> points;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;

    /** Made by GoogleMap.addPolygon; the app does not call this. */
    public Polygon(GoogleMap map, PolygonOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.getPoints());
        this.fillColor = options.getFillColor();
        this.strokeColor = options.getStrokeColor();
        this.strokeWidth = options.getStrokeWidth();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void remove() {
        map.getPolygons().remove(this);
    }
}
