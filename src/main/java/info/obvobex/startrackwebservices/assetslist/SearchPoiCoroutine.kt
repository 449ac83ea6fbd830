/*
 * Fetches one reference point by numeric id, logging in and requesting once more when the first
 * call returns null.
 */
package info.obvobex.startrackwebservices.assetslist

import info.obvobex.startrackwebservices.models.ReferencePoint

suspend fun searchPoiCoroutine(fragment: AssetsFragment, id: Long): ReferencePoint? {
    var searchResponse: ReferencePoint?
    val app = fragment.getApp()

    searchResponse = app.api.getReferencePoint(id.toString())
    if (searchResponse == null) {
        app.api.login()
        searchResponse = app.api.getReferencePoint(id.toString())
    }

    return searchResponse
}
