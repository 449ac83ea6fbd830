/*
 * Captures the generic type of a nullable list of nullable geofence groups for Gson
 * deserialization.
 */
package info.obvobex.startrackwebservices.http

import com.google.gson.reflect.TypeToken

import info.obvobex.startrackwebservices.models.GeofenceGroup

class GeofenceGroupListToken : TypeToken<List<GeofenceGroup?>?>()
