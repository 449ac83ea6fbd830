/*
 * Builds a POI repository from the app's login repository, current server and HTTP client. It then
 * sends the reference point with the schema's properties, which are null when there is no schema.
 */
package info.obvobex.startrackwebservices

import info.obvobex.lib.pois.models.PoiJsonSchema
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.ReferencePoint
import info.obvobex.startrackwebservices.poi.ApiPoiRepository

fun storePoiResult(activity: CreateReferencePointActivity, refPoint: ReferencePoint, jsonSchema: PoiJsonSchema?): Boolean {
    val app = activity.applicationContext as StartrackApp
    val poiRepo = ApiPoiRepository(
        app.api.loginRepository,
        app.currentServer,
        app.api.httpClient
    )

    // The caller's refPoint is changed in place before it is sent. A circular shape loses its
    // vertices.
    return if (activity.currentGeofenceType == CreateReferencePointActivity.GeofenceType.CIRCULAR) {
        refPoint.vertices = null
        poiRepo.createPoi(refPoint, jsonSchema?.properties)
    } else {
        // Every type other than CIRCULAR gets a fixed radius of 10.0.
        refPoint.radius = 10.0
        poiRepo.createPoi(refPoint, jsonSchema?.properties)
    }
}
