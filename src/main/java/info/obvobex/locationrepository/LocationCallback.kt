/*
 * Single-method listener that location providers call once per reported fix.
 */
package info.obvobex.locationrepository

/**
 * Receives the locations a [LocationRepository] reports; null when a fix could not be read.
 */
interface LocationCallback {
    fun onLocationChanged(location: PlainLocation?)
}
