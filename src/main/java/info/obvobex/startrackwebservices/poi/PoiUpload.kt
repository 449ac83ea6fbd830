/*
 * Sends a POI edited on the device to the server and returns its server id. An edited POI goes
 * through a single update call. A new POI is created, then looked up among the POIs changed since
 * just before the create, because the create does not return its id. The POI model is turned into
 * the app's ReferencePoint shape for both calls.
 */
@file:JvmName("PoiUpload")

package info.obvobex.startrackwebservices.poi

import com.google.android.gms.maps.model.LatLng

import info.obvobex.lib.pois.models.Poi
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.http.ApiPoisRepository
import info.obvobex.startrackwebservices.models.ReferencePoint

/**
 * Sends a new POI (POST api/poi) or an edited one (PUT api/poi/{id}) of the POI library to the
 * server. The POI's server id; -1 when the server took it but its id could not be read back; null
 * when the server did not take it.
 */
fun uploadPoi(app: StartrackApp, poi: Poi): Long? {
    val api = app.api
    // The repository is built for each call from the server that is current at that moment.
    val repository = ApiPoiRepository(api.loginRepository, app.currentServer, api.httpClient)
    if (!poi.isNewPoint()) {
        // An update keeps the id the POI already has.
        return if (repository.updatePoi(poi.toReferencePoint())) poi.serverId else null
    }
    // The time is taken in seconds before the create, so the new POI's change time is not earlier
    // than it.
    val since = System.currentTimeMillis() / 1000
    // The last active POI with the same name is taken, and -1 is returned when no such POI is
    // found.
    if (!repository.createPoi(poi.toReferencePoint())) return null
    // The answer of the create carries no id: the POI is found among those changed since.
    return ApiPoisRepository(app, api.loginRepository, api.service)
        .downloadPois(PAGE_SIZE, 0, since)
        .lastOrNull { it.name == poi.name && it.deactivated == 0 }
        ?.id ?: -1L
}

/**
 * A plain reference point; polygons are sent with radius 10, as the app's own screen sends them.
 */
private fun Poi.toReferencePoint(): ReferencePoint {
    // The centre point and either the round radius or a fixed 10 are used.
    val point = ReferencePoint(LatLng(latitude, longitude), name, ReferencePoint.REFERENCE_POINT,
        if (isRound) radius else 10.0)
    // The id is set only for a POI the server already knows.
    serverId?.let { point.setId(it) }
    point.setContact(contact ?: "")
    point.setUseAsAddress(useAsAddress)
    // A missing contact becomes an empty string, and a missing group becomes -1.
    point.setGroupID(serverGroupId ?: -1L)
    point.setVertices(ArrayList(generateVertices()))
    point.customFields.putAll(customFields)
    return point
}

/**
 * Only this many changed POIs, from offset 0, are searched for the new one.
 */
private const val PAGE_SIZE = 1000
