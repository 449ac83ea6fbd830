/*
 * Handles a tap in the group list dialog by closing the dialog and then passing the chosen group
 * to the activity.
 */
package info.obvobex.startrackwebservices

import androidx.appcompat.app.AlertDialog

import info.obvobex.startrackwebservices.adapters.PoiGroupsAdapter
import info.obvobex.startrackwebservices.models.GeofenceGroup

internal class PoiGroupSelectListener (
    private val listDialog: AlertDialog,
    private val activity: CreateReferencePointActivity
) : PoiGroupsAdapter.PoiGroupClickedListener {
    override fun onGroupClicked(poiGroup: GeofenceGroup) {
        listDialog.dismiss()
        activity.changeGeofenceGroup(poiGroup)
    }

}
