/*
 * Single property that gives the libraries one shared repository instance.
 */
package info.obvobex.locationrepository

/**
 * Implemented by the Application class to give the libraries its [LocationRepository].
 */
interface LocationModule {
    val locationRepository: LocationRepository
}
