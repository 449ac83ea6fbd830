/*
 * Loads the command history for an asset id on the IO dispatcher, then passes the list to the
 * fragment.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.app.StartrackApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadCommandHistory(assetInfoFragment: AssetInfoFragment, id: Long) {
    val historyList = withContext(Dispatchers.IO) {
        (assetInfoFragment.requireContext().applicationContext as StartrackApp).api.getCommandHistory(
            id,
            5
        )
    }
    // This runs after withContext returns, so the fragment is updated back on the calling
    // dispatcher.
    assetInfoFragment.showCommandHistoryResults(historyList)
}
