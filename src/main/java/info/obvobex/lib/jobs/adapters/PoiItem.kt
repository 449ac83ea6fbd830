/*
 * Pairs a point of interest with a display color, with a fixed fallback color.
 */
package info.obvobex.lib.jobs.adapters

import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup

data class PoiItem(val poi: Poi, val color: String) {
    companion object {
        fun createOrNull(
            poi: Poi?,
            color: String?,
        ): PoiItem? = if (poi != null) PoiItem(poi, color ?: "#737f7f") else null

        /**
         * Takes the color from the group, so a null group or a null group color gives the
         * fallback, and a null poi gives null.
         */
        fun createOrNull(
            poi: Poi?,
            group: PoiGroup?,
        ): PoiItem? = createOrNull(poi, group?.color)
    }
}
