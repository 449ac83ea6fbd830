/*
 * Wraps a Huawei or Google polyline so callers can remove it without knowing which vendor drew it.
 * remove() casts polyline according to type and calls that vendor's remove.
 */
package info.obvobex.mapskit.model

import com.huawei.hms.maps.model.Polyline
import info.obvobex.mapskit.utils.DistributeType
import com.google.android.gms.maps.model.Polyline as GooglePolyline

/**
 * polyline holds a raw vendor object, and type must match it. A mismatch throws ClassCastException
 * on the first call.
 */
data class CommonPolyline(val type: DistributeType, val polyline: Any) {

	fun remove() {
		// Any type other than HUAWEI_SERVICES is treated as a Google polyline.
		if (DistributeType.HUAWEI_SERVICES == type) {
			(polyline as Polyline).remove()
		} else {
			(polyline as GooglePolyline).remove()
		}
	}
}
