package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the current `AssetStatus` for the active asset on a worker thread.
 */
internal suspend fun AssetInfoFragment.loadAssetStatus(): AssetStatus? = withContext(Dispatchers.IO) {
    // The context is read on the IO thread, so the fragment must still be attached when this runs.
    val app = requireContext().applicationContext as StartrackApp
    app.api.getStatus(asset.id)
}
