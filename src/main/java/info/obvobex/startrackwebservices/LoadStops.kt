/*
 * Returns the API's stop list for the given place id, always passing 20 as the second argument.
 */
package info.obvobex.startrackwebservices

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Stop

suspend fun PlaceProfileActivity.loadStops(placeId:Long): ArrayList<Stop> {
    val app = this.application as StartrackApp
    val stops = app.api.getStopsInPlaceList(placeId,20)
    return stops
}
