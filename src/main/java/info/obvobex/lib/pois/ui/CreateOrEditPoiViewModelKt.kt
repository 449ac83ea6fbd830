/*
 * Top-level helpers for the POI form: a vertex-to-text encoder, a bounding box and circle area.
 * JvmName fixes the Java class name that holds them.
 */
@file:JvmName("CreateOrEditPoiViewModelKt")

package info.obvobex.lib.pois.ui

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.PI

internal fun generateCornersString(points: List<LatLng>?): String {
    return if (points.isNullOrEmpty()) "" else StringBuilder().let { sb ->
        points.forEach {
            // Writes "longitude latitude" pairs joined by commas. For example, points (lat 1, lng
            // 2) and (lat 3, lng 4) give "2.0 1.0,4.0 3.0".
            sb.append(",").append(it.longitude).append(" ").append(it.latitude)
        }
        sb.toString().substring(1) // cut the leading comma (,)
    }
}

/**
 * Returns null for an empty list.
 */
fun List<LatLng>.bounds() =
    if (isNotEmpty()) LatLngBounds.builder().let {
        for (r in this) {
            it.include(r)
        }
        it.build()
    } else
        null

/**
 * For example, radius 30 gives about 2827.4.
 */
internal fun calculateCircleArea(circularRadius: Int) =
    PI * circularRadius.toDouble() * circularRadius.toDouble()
