/*
 * Asks the application's API for the asset's vehicle status list on the IO dispatcher, then caches
 * the list on the fragment and shows the status chooser.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.app.StartrackApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AssetInfoFragmentLoadStates(private val fragment: AssetInfoFragment) {
    suspend operator fun invoke() {
        val result = withContext(Dispatchers.IO) {
            (fragment.requireContext()
                .applicationContext as StartrackApp)
                .api
                .getVehicleStatusList(fragment.asset.id)
        }
        // A null result leaves the cached list untouched and shows nothing.
        if (result != null) {
            fragment.maintenanceStatusesList = result
            fragment.showChangeStatusList(result)
        }
    }
}
