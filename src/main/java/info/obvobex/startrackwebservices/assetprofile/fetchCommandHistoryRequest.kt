/*
 * Fetches command history for the given asset id from the app's API; the fragment only supplies
 * the application context.
 */
package info.obvobex.startrackwebservices.assetprofile

import info.obvobex.startrackwebservices.fragments.AssetInfoFragment
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.CommandHistoryItem

suspend fun fetchCommandHistoryRequest(fragment : AssetInfoFragment, assetId : Long) : ArrayList<CommandHistoryItem> {
    val app = (fragment.requireContext().applicationContext as StartrackApp)
    return app.api.getCommandHistory(assetId,5)
}
