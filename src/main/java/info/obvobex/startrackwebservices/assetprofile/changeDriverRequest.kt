/*
 * Asks the app's API to assign the given driver to the fragment's current asset and returns the
 * API's Boolean result.
 */
package info.obvobex.startrackwebservices.assetprofile

import info.obvobex.startrackwebservices.fragments.AssetInfoFragment
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetDriver

suspend fun changeDriverRequest(fragment : AssetInfoFragment,assetDriver: AssetDriver) : Boolean {
    val app = (fragment.requireContext().applicationContext as StartrackApp)
    return app.api.setDriver(fragment.asset.id,assetDriver.id)
}
