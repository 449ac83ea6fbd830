/*
 * Contract for one-shot location lookups and for callback-based updates limited by time and
 * distance.
 */
package info.obvobex.locationrepository

/**
 * Current location of the device for the libraries' screens.
 */
interface LocationRepository {
    /**
     * The best location known now, or [suggestedLocation] when none is known; null without permission.
     */
    fun determineLocation(suggestedLocation: PlainLocation?): PlainLocation?

    fun requestLocationUpdates(interval: Long, fastestInterval: Long, callback: LocationCallback, minDistance: Float)

    /**
     * Pass the same callback instance that was given to requestLocationUpdates.
     */
    fun removeLocationUpdates(callback: LocationCallback)
}
