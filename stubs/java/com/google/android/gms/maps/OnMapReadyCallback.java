// Plain stand-in for the Google Maps SDK's OnMapReadyCallback (com.google.android.gms.maps; the SDK
// is a renderer that can't run here), written from the app's calls: what MapView and
// SupportMapFragment call back with their GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
