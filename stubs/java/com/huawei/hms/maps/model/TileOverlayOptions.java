// Plain stand-in for Huawei's TileOverlayOptions (com.huawei.hms.maps.model, not served here), written from
// the app's calls: what HuaweiMap.addTileOverlay is given (nothing is drawn, so it holds nothing).
package com.huawei.hms.maps.model;

public final class TileOverlayOptions {
}
