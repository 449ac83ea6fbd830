// Plain stand-in for the Google Maps SDK's CameraUpdate (com.google.android.gms.maps; the SDK is a
// renderer that can't run here), written from the app's calls: a change of camera, made by
// CameraUpdateFactory, that GoogleMap applies to its current camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Change {
        CameraPosition apply(CameraPosition current);
    }

    private final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }

    CameraPosition apply(CameraPosition current) {
        return change.apply(current);
    }
}
