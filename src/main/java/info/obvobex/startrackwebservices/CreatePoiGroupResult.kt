/*
 * Creates a geofence group through the app's API and returns its nullable result unchanged.
 */
package info.obvobex.startrackwebservices

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.GeofenceGroup

fun createPoiGroupResult(app: StartrackApp, name: String, color: String): GeofenceGroup? {
    return app.api.createGeofenceGroup(name, color)
}
