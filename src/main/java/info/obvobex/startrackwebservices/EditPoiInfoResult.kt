/*
 * Saves edited place details through a repository built from the app's login repository, current
 * server and HTTP client, and returns the repository's answer, or null when the update throws.
 */
package info.obvobex.startrackwebservices

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.PlaceModel
import info.obvobex.startrackwebservices.poi.ApiPoiRepository

suspend fun PlaceProfileActivity.editPoiInfoResult(name: String, contact: String, isUseAddress: Boolean, customFields: Map<String, String>): Boolean? {
    val app = this.application as StartrackApp

    val repository = ApiPoiRepository(
        app.api.loginRepository,
        app.currentServer,
        app.api.httpClient
    )
    // The edits go to a new PlaceModel built from the current one, not to this.placeModel itself.
    val poi = PlaceModel(this.placeModel)
    poi.name = name
    poi.contact = contact
    poi.isUseAsAddress = isUseAddress
    poi.customFields = customFields
    try {
        // jsonSchema may be null, in which case null properties are passed on.
        return repository.updatePoi(poi, this.jsonSchema?.properties)
    } catch (e: Exception){
        // a failed update is reported as a null result
    }
    return null
}
