// Plain stand-in for Huawei's MapView (com.huawei.hms.maps, a renderer, not served here), written
// from the app's calls: a plain FrameLayout on a light background that owns one stand-in HuaweiMap.
// getMapAsync posts the callback with that map to the main thread; the lifecycle calls the host
// passes on have nothing to do.
package com.huawei.hms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    final HuaweiMap map = new HuaweiMap();

    public MapView(Context context) {
        super(context);
        setBackgroundColor(0xFFEAE8E3);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // The callback comes even if the host never passes on onCreate, while the HMS MapView
        // loads its map only after onCreate is forwarded.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }
}
