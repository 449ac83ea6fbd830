// Plain stand-in for Huawei's OnMapReadyCallback (com.huawei.hms.maps, not served here), written
// from the app's calls: what MapView and SupportMapFragment call back with their HuaweiMap.
package com.huawei.hms.maps;

public interface OnMapReadyCallback {

    void onMapReady(HuaweiMap huaweiMap);
}
