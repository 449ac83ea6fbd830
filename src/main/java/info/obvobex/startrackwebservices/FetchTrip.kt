/*
 * Loads a trip by id through the application's shared api client.
 */
package info.obvobex.startrackwebservices

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Trip

fun TripProfileActivity.fetchTrip(selectedTripId: Long?): Trip? {
    var trip: Trip? = null
    // A null id skips the api call, so the function returns null.
    if (selectedTripId != null) {
        val api = (application as StartrackApp).api
        trip = api.getTrip(selectedTripId)
    }
    return trip
}
