// Plain stand-in for Huawei's CameraUpdate (com.huawei.hms.maps, not served here), written from the
// app's calls: a change of camera, made by CameraUpdateFactory, that HuaweiMap applies to its camera.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

public final class CameraUpdate {

    final UnaryOperator<CameraPosition> change;

    CameraUpdate(UnaryOperator<CameraPosition> change) {
        this.change = change;
    }
}
