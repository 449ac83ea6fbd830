/*
 * Changes an asset's vehicle status from one list row, showing that row's progress bar while the
 * API call runs on the IO dispatcher. On success it shows the row's check icon and updates the
 * fragment's asset and status text; otherwise it shows a long toast.
 */
package info.obvobex.startrackwebservices.assetprofile

import info.obvobex.startrackwebservices.fragments.AssetInfoFragment
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.VehicleStatus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun changeStatusAction(view: View, fragment : AssetInfoFragment, vehicleStatus: VehicleStatus) {
    val checkIconView = view.findViewById<ImageView>(R.id.imgCheck)
    val progress = view.findViewById<ProgressBar>(R.id.progressBarStatusItem)
    checkIconView.visibility = View.INVISIBLE
    progress.visibility = View.VISIBLE
    // Only the network call leaves the caller's thread; the view updates around it touch views, so
    // the caller must be on the main thread.
    val networkSuccess = withContext(Dispatchers.IO) {
        val app = fragment.requireContext().applicationContext as StartrackApp
        app.api.setVehicleStatus(fragment.asset.id,vehicleStatus.id)
    }
    progress.visibility = View.INVISIBLE
    // Comparing with true treats both false and null as failure.
    if(networkSuccess == true) {
        //Handle Success
        checkIconView.visibility = View.VISIBLE
        fragment.asset.vehicleStatus = vehicleStatus.id
        fragment.populateStatus(vehicleStatus.name)
    } else {
        Toast.makeText(fragment.requireActivity(),R.string.could_not_change_vehicle_state,Toast.LENGTH_LONG).show()
    }
}
