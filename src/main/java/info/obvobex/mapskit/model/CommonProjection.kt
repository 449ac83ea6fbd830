package info.obvobex.mapskit.model

import android.graphics.Point
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.VisibleRegion
import info.obvobex.mapskit.utils.DistributeType
import com.google.android.gms.maps.Projection as GoogleProjection

/**
 * Converts between map coordinates and screen pixels for the camera at the time it was taken;
 * only the Google implementation makes projections in this build.
 */
data class CommonProjection(val type: DistributeType, val projection: Any) {

	private val googleProjection: GoogleProjection
		get() = projection as GoogleProjection

	val visibleRegion: VisibleRegion
		get() = googleProjection.visibleRegion

	fun toScreenLocation(latLng: LatLng): Point = googleProjection.toScreenLocation(latLng)

	fun fromScreenLocation(point: Point): LatLng = googleProjection.fromScreenLocation(point)
}
