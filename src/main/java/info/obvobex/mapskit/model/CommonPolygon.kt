package info.obvobex.mapskit.model

import info.obvobex.mapskit.utils.DistributeType
import com.google.android.gms.maps.model.Polygon as GooglePolygon

/**
 * polygon holds the raw vendor object; only the Google implementation makes polygons in this build.
 */
data class CommonPolygon(val type: DistributeType, val polygon: Any) {

	fun remove() {
		(polygon as GooglePolygon).remove()
	}
}
