/*
 * Turns an int color into a hex string, sends it to the api on the IO dispatcher, then dismisses
 * the progress dialog and either stores the color and redraws the list or shows an error toast.
 */
package info.obvobex.startrackwebservices.fragments

import android.annotation.SuppressLint
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.adapters.PoiGroupsAdapter
import info.obvobex.startrackwebservices.models.GeofenceGroup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updatePoiGroupColor(fragment: PlacesFragment, color: Int, group: GeofenceGroup) {
  // RGB hex string, alpha channel dropped
  @SuppressLint("DefaultLocale") val newColor = String.format("#%06X", 0xFFFFFF and color)
  val result = withContext(Dispatchers.IO) {
    updatePoiGroupColorSuccess(fragment, group, newColor)
  }
  fragment.progressDialog?.dismiss()
  // The result is Boolean?, so a null from the api is handled like false and shows the toast.
  if (result == true) {
    group.color = newColor
    (fragment.requireView().findViewById<RecyclerView>(R.id.groupsListView).adapter as PoiGroupsAdapter).notifyDataSetChanged()
  } else
    Toast.makeText(fragment.requireContext(), R.string.error_group_update, Toast.LENGTH_LONG).show()
}
