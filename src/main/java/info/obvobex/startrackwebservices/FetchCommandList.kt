/*
 * Fetches the asset's command list off the main thread, then stores it on the activity and shows
 * it on the caller's context.
 */
package info.obvobex.startrackwebservices

import info.obvobex.startrackwebservices.app.StartrackApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AssetProfileActivity.fetchCommandList() {
    val list = withContext(Dispatchers.IO) {
        (applicationContext as StartrackApp).api.getCommandList(asset.id)
    }
    commandList = list
    showCommandListResults(list)
}
