/*
 * Loads one reference point by id on the IO dispatcher, logging in again and retrying once if the
 * first attempt returns null. On success it replaces the fragment's place overlay with a new one
 * built from that point.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.overlays.PlaceOverlay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadSinglePoi(assetInfoFragment: AssetInfoFragment, id: Long) {
    val referencePoint = withContext(Dispatchers.IO) {
        val app = assetInfoFragment.requireContext().applicationContext as StartrackApp
        var p = app.api.getReferencePoint(id.toString())
        // If the second attempt also returns null, nothing on screen changes.
        if(p == null) {
            // Log in again and retry once
            app.sendLoginRequest()
            p = app.api.getReferencePoint(id.toString())
        }
        p
    }
    if(referencePoint != null) {
        // The previous overlay is removed before a new one is built from the updated placeModel.
        assetInfoFragment.overlay?.remove()
        assetInfoFragment.placeModel?.apply {
            setParams(referencePoint)
            // The result of preCompute is cast back to PlaceOverlay before it is stored, with the
            // fragment set as its callback.
            assetInfoFragment.overlay = PlaceOverlay(
                assetInfoFragment.requireContext(), this
            ).setCallback(assetInfoFragment).preCompute() as PlaceOverlay
        }
    }
}
