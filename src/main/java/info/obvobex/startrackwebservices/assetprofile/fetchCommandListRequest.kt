/*
 * Fetches the commands available for the given asset from the app's API, sending only its id; the
 * fragment just supplies the application context.
 */
package info.obvobex.startrackwebservices.assetprofile

import info.obvobex.startrackwebservices.fragments.AssetInfoFragment
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.Command

suspend fun fetchCommandListRequest(fragment: AssetInfoFragment, asset: AssetModel) : ArrayList<Command> {
    val app = (fragment.requireContext().applicationContext as StartrackApp)
    return app.api.getCommandList(asset.id)
}
