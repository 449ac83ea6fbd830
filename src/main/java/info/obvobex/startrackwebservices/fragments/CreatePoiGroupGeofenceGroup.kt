/*
 * Asks the app's api to create a geofence group with the given name and color, returning its
 * nullable result.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.GeofenceGroup

internal suspend fun createPoiGroupGeofenceGroup(app: StartrackApp, name: String, color: String): GeofenceGroup? =
  app.api.createGeofenceGroup(name, color)
