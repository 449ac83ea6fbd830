/*
 * Wraps a Huawei or Google marker behind one vendor-neutral API. Each member checks type, casts
 * marker to the matching vendor class and calls it, so callers never handle vendor types.
 * Positions always come back as Google LatLng.
 */
package info.obvobex.mapskit.model

import com.google.android.gms.maps.model.LatLng
import com.huawei.hms.maps.model.Marker
import info.obvobex.mapskit.utils.DistributeType
import info.obvobex.mapskit.utils.google
import com.google.android.gms.maps.model.Marker as GoogleMarker

/**
 * marker holds a raw vendor object, and type must match it. A mismatch throws ClassCastException
 * on the first call. Any type other than HUAWEI_SERVICES is treated as a Google marker.
 */
data class CommonMarker(val type: DistributeType, val marker: Any) {

	private val isHuawei: Boolean
		get() = DistributeType.HUAWEI_SERVICES == type

	val title: String?
		get() = if (isHuawei) (marker as Marker).title else (marker as GoogleMarker).title

	/**
	 * The markerId of the options the marker was made from, e.g. "v-12".
	 */
	val snippet: String?
		get() = if (isHuawei) (marker as Marker).snippet else (marker as GoogleMarker).snippet

	/**
	 * A Huawei position is copied into a new Google LatLng through google(). The value is read
	 * fresh from the vendor marker on every access.
	 */
	val position: LatLng
		get() = if (isHuawei) (marker as Marker).position.google() else (marker as GoogleMarker).position

	/**
	 * Setting this writes straight through to the vendor marker. Nothing is cached in the wrapper.
	 */
	var visibility: Boolean
		get() = if (isHuawei) (marker as Marker).isVisible else (marker as GoogleMarker).isVisible
		set(value) {
			if (isHuawei) {
				(marker as Marker).isVisible = value
			} else {
				(marker as GoogleMarker).isVisible = value
			}
		}

	fun showInfoWindow() {
		if (isHuawei) {
			(marker as Marker).showInfoWindow()
		} else {
			(marker as GoogleMarker).showInfoWindow()
		}
	}

	/**
	 * Removes the vendor marker from its map. The wrapper still holds the removed object
	 * afterwards.
	 */
	fun remove() {
		if (isHuawei) {
			(marker as Marker).remove()
		} else {
			(marker as GoogleMarker).remove()
		}
	}
}
