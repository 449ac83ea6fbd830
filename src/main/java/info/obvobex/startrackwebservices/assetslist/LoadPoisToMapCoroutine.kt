/*
 * Loads the reference points inside a map area given by two corners and logs in to retry once if
 * the first request yields null. It then appends a point to focus on when the result lacks it.
 */
package info.obvobex.startrackwebservices.assetslist

import com.google.android.gms.maps.model.LatLng

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.ReferencePoint

suspend fun loadPoisToMapCoroutine(
    app: StartrackApp,
    nearLeft: LatLng,
    farRight: LatLng,
    poiToFocus: ReferencePoint?
): ArrayList<ReferencePoint>? {
    var response = app.api.getReferencePoints(nearLeft, farRight)
    // A null response triggers one login and a single retry; if that also yields null, null is
    // returned and no focus point is added.
    if (response == null) {
        app.api.login()
        response = app.api.getReferencePoints(nearLeft, farRight)
    }
    if (poiToFocus != null && response != null) {
        // Matching is by id only: ids [3, 7] with focus id 7 stay unchanged, while focus id 9
        // gives [3, 7, 9].
        if (!response.map{it.id}.contains(poiToFocus.id)) {
            response.add(poiToFocus)
        }
    }
    return response
}
