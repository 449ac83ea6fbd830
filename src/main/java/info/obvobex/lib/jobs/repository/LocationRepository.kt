/*
 * Contract for starting location updates and reading a location that may be null.
 */
package info.obvobex.lib.jobs.repository

import android.location.Location

interface LocationRepository {
    fun requestLocationUpdates(minTime: Long, minDistance: Float)
    fun determineLocation(): Location?
}
