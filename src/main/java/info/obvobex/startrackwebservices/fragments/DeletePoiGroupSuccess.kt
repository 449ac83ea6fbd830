/*
 * Deletes a geofence group by its id through the app's api and returns the api's Boolean.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.GeofenceGroup

internal suspend fun deletePoiGroupSuccess(app: StartrackApp, group: GeofenceGroup): Boolean =
  app.api.deleteGeofenceGroup(group.id)
