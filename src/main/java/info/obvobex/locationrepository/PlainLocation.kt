/*
 * Holds a location fix as a parcelable data class. The defaults, such as altitude 100 and accuracy
 * 10, fill in values a caller omits.
 */
package info.obvobex.locationrepository

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PlainLocation(
    val provider: String,
    val timeProcessed: Long,
    var timestamp: Long,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double = 100.0,
    val hasAccuracy: Boolean = true,
    val accuracy: Double = 10.0,
    val bearing: Double = 0.0,
    val speed: Double = 0.0,
    val elapsedRealtimeNanos: Long,
    val isFromMockProvider: Boolean = false,
) : Parcelable {
    /**
     * Returns the approximate distance in meters between this
     * location and the given location.
     *
     * Uses [LocationUtils.computeDistanceAndBearing] function.
     */
    fun distanceTo(otherLocation: PlainLocation): Float {
        // Only latitude and longitude are passed, so altitude differences do not affect the
        // result.
        val locationResult = LocationUtils.computeDistanceAndBearing(
            latitude, longitude,
            otherLocation.latitude, otherLocation.longitude
        )
        return locationResult.distance
    }
}
