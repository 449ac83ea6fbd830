// Plain stand-in for the Google Maps SDK's TileOverlay (com.google.android.gms.maps.model; the SDK
// is a renderer that can't run here), written from the app's calls: made by
// GoogleMap.addTileOverlay, it keeps its options; remove() takes it off its map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class TileOverlay {

    private final GoogleMap map;
    private final TileOverlayOptions options;

    /** Made by GoogleMap.addTileOverlay; the app does not call this. */
    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        this.options = options;
    }

    /** Stand-in control: the options the overlay was added with. */
    public TileOverlayOptions getOptions() {
        return options;
    }

    public void remove() {
        map.getTileOverlays().remove(this);
    }
}
