/*
 * Contract for server-side POI work the library needs: nearby POIs, their images, reverse
 * geocoding of a point and fetching one POI by server id.
 */
package info.obvobex.lib.pois.api

import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiImage
import info.obvobex.locationrepository.PlainLocation

/**
 * The POIs of the app's server, implemented by the app.
 */
interface ApiPoiRepository {
    /**
     * The POIs near [location]; with [loadAddress], an [info.obvobex.lib.pois.ui.AnyLocationPoi]
     * for the location itself, with its address, comes first.
     */
    suspend fun getPois(location: PlainLocation, loadAddress: Boolean): List<Poi>

    suspend fun imagesFromDb(localPoiId: Long): List<PoiImage>

    /**
     * The nullable result means callers must handle a point with no address.
     */
    suspend fun fetchAddress(latitude: Double, longitude: Double): String?

    suspend fun getImagesForPoi(localPoiId: Long): List<PoiImage>

    /**
     * Not suspend, unlike the other lookups here.
     */
    fun getSinglePoi(serverId: Long): Poi?
}
