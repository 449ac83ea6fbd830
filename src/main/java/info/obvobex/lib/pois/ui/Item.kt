package info.obvobex.lib.pois.ui

import info.obvobex.lib.pois.models.Poi
import info.obvobex.locationrepository.PlainLocation

/**
 * A row of the POI pick list.
 */
sealed class Item

/**
 * A section title.
 */
object HeaderItem : Item()

/**
 * The user's own location, picked as a place that is no POI.
 */
data class AnyLocationItem(val location: PlainLocation, val address: String?) : Item()

/**
 * A POI; distance in metres when known.
 */
class PoiItem(val poi: Poi, val distance: Int? = null) : Item()

/**
 * Stands in a POI list for the location itself (no POI ids), so it can be picked as any location.
 */
class AnyLocationPoi(val location: PlainLocation, val address: String?) : Poi(
    0L, null, address ?: "", location.latitude, location.longitude, 0.0, true,
    null, null, "", 0.0, null, null, false
)

/**
 * The row for a POI of a list: the any-location row for an [AnyLocationPoi].
 */
internal fun SelectablePoi(poi: Poi): Item =
    if (poi is AnyLocationPoi) AnyLocationItem(poi.location, poi.address) else PoiItem(poi)
