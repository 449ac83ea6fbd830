/*
 * Fetches the current status of the fragment's asset from the app's API, returning null when none
 * comes back.
 */
package info.obvobex.startrackwebservices.assetprofile

import info.obvobex.startrackwebservices.fragments.AssetInfoFragment
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetStatus

suspend fun fetchAssetStatusRequest(fragment: AssetInfoFragment) : AssetStatus? {
    val app = (fragment.requireContext().applicationContext as StartrackApp)
    return app.api.getStatus(fragment.asset.id)
}
