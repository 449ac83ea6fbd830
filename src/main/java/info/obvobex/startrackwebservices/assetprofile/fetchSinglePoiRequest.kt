/*
 * Fetches one reference point by id from the app's API, sending the id as a string.
 */
package info.obvobex.startrackwebservices.assetprofile

import info.obvobex.startrackwebservices.fragments.AssetInfoFragment
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.ReferencePoint

suspend fun fetchSinglePoiRequest(fragment : AssetInfoFragment, id : Long) : ReferencePoint? {
    val app = (fragment.requireContext().applicationContext as StartrackApp)
    var latestLocation = app.api.getReferencePoint(id.toString())
    // Retry once after logging in again
    if(latestLocation == null ) {
        app.sendLoginRequest()
        latestLocation = app.api.getReferencePoint(id.toString())
    }
    return latestLocation
}
