/*
 * Fetches the list of geofence groups from the app's api and returns it as given.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.GeofenceGroup

internal suspend fun getPoiGroupsResult(app: StartrackApp): ArrayList<GeofenceGroup> =
  app.api.getGeofenceGroups()
