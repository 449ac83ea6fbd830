package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.app.StartrackApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Update the meter specified.
 * @property whichMeter - either "odo" or "horo"
 * @property value - the new meter value updated on IO thread
 */
internal suspend fun AssetInfoFragment.updateMeterCoroutine(
    whichMeter: String,
    value: Double
) {
    // The dialog is hidden on both outcomes, so every path closes it.
    showUpdateDialog(whichMeter)
    // Execute on the IO thread
    val success = withContext(Dispatchers.IO) {
        (requireContext().applicationContext as StartrackApp).api.updateMeters(
            asset.id,
            whichMeter,
            value
        )
    }
    when (success) {
        true -> {
            hideUpdateDialog()
            when (whichMeter) {
                "odo" -> populateMeters(value)
                "horo" -> populateMeters(0.0, value * 3600)
            }
        }
        else -> {
            hideUpdateDialog()
            showErrorSnackbar(whichMeter)
        }
    }
}
