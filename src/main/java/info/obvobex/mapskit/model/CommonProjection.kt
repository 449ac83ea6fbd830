/*
 * Wraps a vendor projection so that callers always get Google LatLng and VisibleRegion, and
 * android.graphics.Point, whichever map is running. Each call picks the vendor from type and casts
 * projection. For Huawei, coordinates go in through huawei() and come back out through google().
 */
package info.obvobex.mapskit.model

import android.graphics.Point
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion
import com.huawei.hms.maps.Projection
import info.obvobex.mapskit.utils.DistributeType
import info.obvobex.mapskit.utils.google
import info.obvobex.mapskit.utils.huawei
import com.google.android.gms.maps.Projection as GoogleProjection

/**
 * Converts between map coordinates and screen pixels for the camera at the time it was taken.
 * projection holds a raw vendor object, and type must match it; a Huawei projection's answers are
 * converted to Google's types. Any type other than HUAWEI_SERVICES is treated as Google's.
 */
data class CommonProjection(val type: DistributeType, val projection: Any) {

	private val isHuawei: Boolean
		get() = DistributeType.HUAWEI_SERVICES == type

	/**
	 * For Huawei, a new Google VisibleRegion is built on every read. It is made from the four
	 * corners and from the southwest and northeast of the bounds, each converted with google().
	 */
	val visibleRegion: VisibleRegion
		get() = if (isHuawei) {
			with((projection as Projection).visibleRegion) {
				VisibleRegion(nearLeft.google(), nearRight.google(), farLeft.google(), farRight.google(),
						LatLngBounds(latLngBounds.southwest.google(), latLngBounds.northeast.google()))
			}
		} else {
			(projection as GoogleProjection).visibleRegion
		}

	/**
	 * The LatLng reaches Huawei through huawei(). The returned Point is passed back unchanged,
	 * because both vendors return android.graphics.Point.
	 */
	fun toScreenLocation(latLng: LatLng): Point = if (isHuawei) {
		(projection as Projection).toScreenLocation(latLng.huawei())
	} else {
		(projection as GoogleProjection).toScreenLocation(latLng)
	}

	/**
	 * Huawei's answer is converted back to a Google LatLng. Google's answer is returned as it is.
	 */
	fun fromScreenLocation(point: Point): LatLng = if (isHuawei) {
		(projection as Projection).fromScreenLocation(point).google()
	} else {
		(projection as GoogleProjection).fromScreenLocation(point)
	}
}
