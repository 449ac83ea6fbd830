/*
 * Reloads one reference point by the id of the given one, logging in and retrying once when the
 * first request returns null.
 */
package info.obvobex.startrackwebservices.assetslist

import info.obvobex.startrackwebservices.models.ReferencePoint

suspend fun loadSinglePoiCoroutine(
    fragment: AssetsFragment,
    refPoint: ReferencePoint
): ReferencePoint? {
    var response: ReferencePoint?
    val app = fragment.getApp()
    response = app.api.getReferencePoint(refPoint.id.toString())
    if (response == null) {
        app.api.login()
        response = app.api.getReferencePoint(refPoint.id.toString())
    }
    // A null after the retry is passed on to the caller.
    return response
}
