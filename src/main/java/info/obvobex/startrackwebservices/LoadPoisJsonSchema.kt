/*
 * Fetches the POI JSON schema through a repository built from the app's login repository and API
 * service, passing back a null result unchanged.
 */
package info.obvobex.startrackwebservices

import info.obvobex.lib.pois.models.PoiJsonSchema
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.poi.PoisJsonSchemaRepository

suspend fun PlaceProfileActivity.loadPoisJsonSchema(): PoiJsonSchema? {
    val app = this.application as StartrackApp
    val repository = PoisJsonSchemaRepository(
        app.api.loginRepository,
        app.api.service
    )
    return repository.fetchPoisJsonSchema()
}
