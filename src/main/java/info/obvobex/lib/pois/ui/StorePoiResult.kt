/*
 * Closed set of store outcomes for exhaustive when checks; only Success carries the stored POI and
 * its group.
 */
package info.obvobex.lib.pois.ui

import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup

/**
 * Outcome of storing a POI.
 */
sealed class StorePoiResult {
    class Success(val poi: Poi, val poiGroup: PoiGroup?) : StorePoiResult()
    object Duplicate : StorePoiResult()
    object Error : StorePoiResult()
}
