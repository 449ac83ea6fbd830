/*
 * Loads the driver's latest trips for the preview and passes on any exception to loadTrips.
 */
package info.obvobex.startrackwebservices

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.TripInformation

suspend fun DriverActivity.tripsByDriverResult(driverId: Long) : ArrayList<TripInformation> {
    // showTrips shows three rows and offers "view all" only when more than three arrive, so the
    // request must be able to return four.
    return (application as StartrackApp).api.getTripsByDriver(driverId, 4)
}
