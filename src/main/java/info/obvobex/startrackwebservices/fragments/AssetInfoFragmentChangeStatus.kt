/*
 * Changes the asset's vehicle status on the server from one status list row. The row's check mark
 * is swapped for a spinner while the request runs on an IO thread.
 */
package info.obvobex.startrackwebservices.fragments

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.VehicleStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends a vehicle-status change request and updates the UI.
 */
internal suspend fun AssetInfoFragment.applyStatusChange(view: View, status: VehicleStatus) {
    val checkImage = view.findViewById<ImageView>(R.id.imgCheck)
    val progressBar = view.findViewById<ProgressBar>(R.id.progressBarStatusItem)

    // INVISIBLE rather than GONE keeps the row's space reserved, so the layout does not shift
    // while the spinner stands in.
    checkImage.visibility = View.INVISIBLE
    progressBar.visibility = View.VISIBLE

    val ok = withContext(Dispatchers.IO) {
        val app = requireContext().applicationContext as StartrackApp
        app.api.setVehicleStatus(asset.id, status.id)
    }
    val success = ok == true

    progressBar.visibility = View.INVISIBLE
    // On failure the check mark stays hidden and asset.vehicleStatus keeps its old id.
    if (success) {
        checkImage.visibility = View.VISIBLE
        asset.vehicleStatus = status.id
        populateStatus(status.name)
    } else {
        Toast.makeText(requireActivity(), R.string.could_not_change_vehicle_state, Toast.LENGTH_LONG).show()
    }
}
