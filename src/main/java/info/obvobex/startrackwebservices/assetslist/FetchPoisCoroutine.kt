/*
 * Searches reference points matching an optional hint through the application's API and returns
 * that call's result unchanged.
 */
package info.obvobex.startrackwebservices.assetslist

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.ReferencePoint

suspend fun fetchPoisCoroutine(fragment: AssetsFragment, hint: String?): ArrayList<ReferencePoint>? {
    // requireContext throws if the fragment is not attached, and the cast fails unless the
    // application is a StartrackApp.
    val app = fragment.requireContext().applicationContext as StartrackApp
    return app.api.getReferencePointsSearch(hint)
}
