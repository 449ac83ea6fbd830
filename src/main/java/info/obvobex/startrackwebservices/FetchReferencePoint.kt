/*
 * Re-fetches a reference point by its id through the application's shared api client.
 */
package info.obvobex.startrackwebservices

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.ReferencePoint

fun TripProfileActivity.fetchReferencePoint(refPoint : ReferencePoint): ReferencePoint? {
    val api = (application as StartrackApp).api
    // A null result from the api is passed straight back.
    return api.getReferencePoint(refPoint.id.toString())
}
