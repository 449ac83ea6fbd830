package info.obvobex.mapskit.model

import info.obvobex.mapskit.utils.DistributeType
import com.google.android.gms.maps.model.Polyline as GooglePolyline

/**
 * polyline holds the raw vendor object; only the Google implementation makes polylines in this
 * build.
 */
data class CommonPolyline(val type: DistributeType, val polyline: Any) {

	fun remove() {
		(polyline as GooglePolyline).remove()
	}
}
