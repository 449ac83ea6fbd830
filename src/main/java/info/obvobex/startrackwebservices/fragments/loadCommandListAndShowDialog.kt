/*
 * Fetches the command list for an asset on the IO dispatcher, stores it on the fragment and shows
 * it.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadCommandListAndShowDialog(assetInfoFragment: AssetInfoFragment, asset: AssetModel) {
    val tree = withContext(Dispatchers.IO) {
        (assetInfoFragment.requireContext().applicationContext as StartrackApp).api.getCommandList(
            asset.id
        )
    }
    // The list is stored on the fragment before showCommandListResults runs, so it is already set
    // during that call.
    assetInfoFragment.commandList = tree
    assetInfoFragment.showCommandListResults(tree)
}
