/*
 * Loads the fleet, its vehicle groups and reference points from the server through the app's api
 * object. getCurrentVehicles is the only suspending call: it moves to the IO dispatcher and wraps
 * every failure in a Result. The other getters call the api directly on the caller's thread and
 * report failure as null. User preferences are cached on the app after the first successful read,
 * so fleets are fetched at most once while they stay set.
 */
package info.obvobex.startrackwebservices.app

import com.google.android.gms.maps.model.LatLng

import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.Fleet
import info.obvobex.startrackwebservices.models.PlaceModel
import info.obvobex.startrackwebservices.models.ReferencePoint

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The fleet and the reference points as the screens ask for them, fetched from the server through
 * the app's current [info.obvobex.startrackwebservices.http.Api]. The blocking calls must run off
 * the main thread.
 */
class StartrackRepo(private val app: StartrackApp) {

    /**
     * The fleet by asset id, with the fleets (vehicle groups) of the signed-in user.
     */
    class CurrentVehicles(val vehicles: Map<Long, AssetModel>, val fleets: List<Fleet>)

    /**
     * Fails when the fleet could not be loaded.
     */
    suspend fun getCurrentVehicles(): Result<CurrentVehicles> = withContext(Dispatchers.IO) {
        /**
         * runCatching turns any exception into a failed Result instead of letting it escape to the
         * caller, including exceptions from getFleets.
         */
        runCatching {
            // A null fleet counts as a failure, so success always carries a map.
            val vehicles = app.api.fsUpdate() ?: throw IOException("the fleet could not be loaded")
            CurrentVehicles(vehicles, getFleets())
        }
    }

    /**
     * The fleets from the user's preferences, read again from the server when none are loaded.
     */
    private fun getFleets(): List<Fleet> {
        // Preferences come back from the server only when none are cached; a null reply caches
        // nothing, so the next call asks again.
        val preferences = app.preferences ?: app.api.preferences?.also { app.preferences = it }
        // Fleet keys are strings parsed with toInt, e.g. "12" gives fleet 12; a non-numeric key
        // throws, which fails getCurrentVehicles as a whole.
        return preferences?.fleets?.map { Fleet(it.key.toInt(), it.value.name, it.value.color) } ?: emptyList()
    }

    /**
     * The reference points between two corners of the map; null when they could not be loaded.
     */
    fun getReferencePoints(nearLeft: LatLng, farRight: LatLng): ArrayList<ReferencePoint>? =
        app.api.getReferencePoints(nearLeft, farRight)

    /**
     * The numeric id is sent as its decimal text, e.g. 42 becomes "42".
     */
    fun getReferencePoint(id: Long): ReferencePoint? = app.api.getReferencePoint(id.toString())

    /**
     * A reference point with its geofence, as a place.
     */
    fun getPlace(id: Long): PlaceModel? = getReferencePoint(id)?.let { PlaceModel(it) }
}
