/*
 * Suspending PlacesFragment extension that renames a geofence group through the app's api, keeping
 * its id and color, and returns the api's Boolean.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.GeofenceGroup

suspend fun PlacesFragment.updatePoiGroupNameSuccess(group: GeofenceGroup, newName: String): Boolean {
    val app = requireContext().applicationContext as StartrackApp
    return app.api.updateGeofenceGroup(group.id, newName, group.color)
}
