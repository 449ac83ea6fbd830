/*
 * Updates a geofence group through the app's api, keeping its id and name and sending the new
 * color string.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.GeofenceGroup

internal suspend fun updatePoiGroupColorSuccess(fragment: PlacesFragment, group: GeofenceGroup, newColor: String): Boolean? =
  (fragment.requireContext().applicationContext as StartrackApp).api.updateGeofenceGroup(group.id, group.name, newColor)
