/*
 * Handles a tap on a group in the list dialog by asking for confirmation; only the positive button
 * closes the list and moves the place to the tapped group.
 */
package info.obvobex.startrackwebservices

import androidx.appcompat.app.AlertDialog
import info.obvobex.startrackwebservices.adapters.PoiGroupsAdapter
import info.obvobex.startrackwebservices.models.GeofenceGroup

class GroupClickedListener(
    private val activity: PlaceProfileActivity,
    private val listDialog: AlertDialog
) : PoiGroupsAdapter.PoiGroupClickedListener {

    override fun onGroupClicked(poiGroup: GeofenceGroup) {
        val alertDialog = AlertDialog.Builder(activity)
        alertDialog.setMessage(
            activity.getString(
                R.string.alert_message_change_geofence_group,
                poiGroup.name
            )
        )
        // The list is dismissed first, so it does not stay open behind the change.
        alertDialog.setPositiveButton(R.string.change) { _, _ ->
            listDialog.dismiss()
            activity.editGroupOfPoi(poiGroup.id)
        }
        // A null listener makes No just close the confirmation and leave the list dialog open.
        alertDialog.setNegativeButton(R.string.no, null)
        alertDialog.show()

    }
}
