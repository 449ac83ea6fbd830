/*
 * Asks the server, on an IO thread, to assign a new driver to the fragment's asset while a
 * progress dialog blocks input. On success it updates the cached status and the driver view; on
 * failure it shows an error toast.
 */
package info.obvobex.startrackwebservices.fragments

import android.app.ProgressDialog
import android.widget.Toast
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetDriver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Changes the driver of the active asset and updates the UI.
 */
internal suspend fun AssetInfoFragment.applyDriverChange(assetDriver: AssetDriver) {
    // The last two arguments make the dialog indeterminate and not cancelable, so the user cannot
    // dismiss it while the request runs.
    progressDialog = ProgressDialog.show(
        requireContext(),
        null,
        getString(R.string.changing_driver),
        true,
        false
    )

    val ok = withContext(Dispatchers.IO) {
        val app = requireContext().applicationContext as StartrackApp
        app.api.setDriver(asset.id, assetDriver.id)
    }

    // Comparing with true treats both a false result and a null result as failure.
    val success = ok == true

    if (success) {
        asset.status.driver = assetDriver
        populateDriver(assetDriver)
    } else {
        Toast.makeText(requireActivity(), R.string.cannot_change_driver, Toast.LENGTH_LONG).show()
    }

    progressDialog?.dismiss()
}
