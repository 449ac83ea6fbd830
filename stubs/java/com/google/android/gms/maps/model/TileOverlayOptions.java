// Plain stand-in for the Google Maps SDK's TileOverlayOptions (com.google.android.gms.maps.model;
// the SDK is a renderer that can't run here), written from the app's calls: the app only passes it
// on to GoogleMap.addTileOverlay, so it holds nothing.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
}
