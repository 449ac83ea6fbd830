// Plain stand-in for the Google Maps SDK's MapsInitializer (com.google.android.gms.maps; the SDK is a
// renderer that can't run here), written from the app's calls: the stand-in map needs no set-up, so
// initialize returns success (0) at once and tells a given callback the renderer asked for.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public enum Renderer { LEGACY, LATEST }

    private MapsInitializer() {
    }

    public static int initialize(Context context, Renderer preferredRenderer, OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            callback.onMapsSdkInitialized(preferredRenderer == null ? Renderer.LATEST : preferredRenderer);
        }
        // This stub always returns 0, while the SDK returns another status code when Google Play
        // services is not available.
        return 0;
    }
}
