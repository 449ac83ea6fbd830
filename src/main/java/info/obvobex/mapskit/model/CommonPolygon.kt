/*
 * Wraps a Huawei or Google polygon so callers can remove it without knowing which vendor drew it.
 * remove() casts polygon according to type and calls that vendor's remove.
 */
package info.obvobex.mapskit.model

import com.huawei.hms.maps.model.Polygon
import info.obvobex.mapskit.utils.DistributeType
import com.google.android.gms.maps.model.Polygon as GooglePolygon

/**
 * polygon holds a raw vendor object, and type must match it. A mismatch throws ClassCastException
 * on the first call.
 */
data class CommonPolygon(val type: DistributeType, val polygon: Any) {

	fun remove() {
		// Any type other than HUAWEI_SERVICES is treated as a Google polygon.
		if (DistributeType.HUAWEI_SERVICES == type) {
			(polygon as Polygon).remove()
		} else {
			(polygon as GooglePolygon).remove()
		}
	}
}
