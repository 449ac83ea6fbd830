/*
 * Refreshes a place from the API using its id.
 */
package info.obvobex.startrackwebservices

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.PlaceModel

suspend fun PlaceProfileActivity.loadSinglePoiResult(place: PlaceModel): PlaceModel? {
    val app = this.application as StartrackApp
    val updatedPlace = app.api.getReferencePoint(place.id.toString())
    // On success the passed-in object itself is updated and returned; a null result leaves it
    // untouched.
    if(updatedPlace!=null){
        place.setParams(updatedPlace)
        return place
    }
    return null
}
