package info.obvobex.lib.pois.ui

import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

/**
 * Each doubling of the diameter lowers the zoom by one: 1000 m gives 14.5, 2000 m gives 13.5,
 * clamped to 1..21.
 */
fun diameterToZoom(diameter: Double): Float {
    return min(21.0, max(1.0, 14.5 - ln(diameter / 1000) / ln(2.0))).toFloat()
}
