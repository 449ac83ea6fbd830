package info.obvobex.mapskit.model

import com.google.android.gms.maps.model.LatLng
import info.obvobex.mapskit.utils.DistributeType
import com.google.android.gms.maps.model.Marker as GoogleMarker

/**
 * marker holds the raw vendor object. Only the Google implementation makes markers in this build
 * (Huawei's map SDK is not in it), so it is always a Google marker.
 */
data class CommonMarker(val type: DistributeType, val marker: Any) {

	private val googleMarker: GoogleMarker
		get() = marker as GoogleMarker

	val title: String?
		get() = googleMarker.title

	/**
	 * The markerId of the options the marker was made from, e.g. "v-12".
	 */
	val snippet: String?
		get() = googleMarker.snippet

	val position: LatLng
		get() = googleMarker.position

	var visibilty: Boolean
		get() = googleMarker.isVisible
		set(value) {
			googleMarker.isVisible = value
		}

	fun showInfoWindow() {
		googleMarker.showInfoWindow()
	}

	fun remove() {
		googleMarker.remove()
	}
}
