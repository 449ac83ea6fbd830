// Plain stand-in for the Google Maps SDK's OnMapsSdkInitializedCallback (com.google.android.gms.maps;
// the SDK is a renderer that can't run here), written from the app's calls: the optional callback
// of MapsInitializer.initialize.
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {

    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
