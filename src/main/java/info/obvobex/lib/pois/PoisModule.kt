/*
 * Lists the repositories, settings and last location the library needs. The view model helpers
 * cast the application to this interface, so the app must implement it.
 */
package info.obvobex.lib.pois

import android.location.Location

import info.obvobex.lib.pois.api.ApiPoiRepository
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository
import info.obvobex.lib.pois.data.PoisJsonSchemaRepository

interface PoisModule {
    val poiRepository: PoiRepository
    val poiGroupRepository: PoiGroupRepository
    val apiPoiRepository: ApiPoiRepository
    val poisJsonSchemaRepository: PoisJsonSchemaRepository
    val poiConfig: PoiConfig
    val lastLocation: Location
}
