/*
 * Click listener for a list of groups shown for one place: choosing a group opens a confirmation
 * dialog, and confirming closes the list dialog and moves the place into that group through
 * fragment.editPlace.
 */
package info.obvobex.startrackwebservices.fragments

import androidx.appcompat.app.AlertDialog

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.adapters.PoiGroupsAdapter
import info.obvobex.startrackwebservices.models.GeofenceGroup
import info.obvobex.startrackwebservices.models.PlaceModel

internal class PlacesFragmentOnPlaceLongClickedAdapter(private val fragment: PlacesFragment, private val listDialog: AlertDialog, private val place: PlaceModel) : PoiGroupsAdapter.PoiGroupClickedListener {

  override fun onGroupClicked(poiGroup: GeofenceGroup) {
    val builder = AlertDialog.Builder(fragment.requireContext())
    val message = String.format(fragment.getString(R.string.alert_message_change_geofence_group), poiGroup.name)
    // Only the positive button acts; the negative button has a null listener, so declining just
    // closes the dialog and leaves the place unchanged.
    builder.setMessage(message).setPositiveButton(R.string.change) { _, _ ->
      listDialog.dismiss()
      fragment.editPlace(place, poiGroup.id)
    }.setNegativeButton(R.string.no, null).show()
  }

}
