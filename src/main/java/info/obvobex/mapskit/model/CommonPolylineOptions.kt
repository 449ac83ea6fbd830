/*
 * Collects a polyline's points, width and colour in a form that does not depend on either vendor.
 * Points keep the order in which they are added. Width defaults to 10 and colour to black.
 */
package info.obvobex.mapskit.model

import android.graphics.Color
import com.google.android.gms.maps.model.LatLng

/**
 * Vendor-neutral polyline description, built like the vendors' options: each call returns this.
 * Width is in screen pixels.
 */
class CommonPolylineOptions {

	/**
	 * This list is public and mutable, so callers can also add points to it directly. add(List)
	 * appends to the existing points and never replaces them.
	 */
	val points: MutableList<LatLng> = mutableListOf()

	var lineWidth: Float = 10f
		private set

	var lineColor: Int = Color.BLACK
		private set

	fun add(point: LatLng): CommonPolylineOptions {
		points.add(point)
		return this
	}

	fun add(points: List<LatLng>): CommonPolylineOptions {
		this.points.addAll(points)
		return this
	}

	fun width(width: Float): CommonPolylineOptions {
		lineWidth = width
		return this
	}

	fun color(color: Int): CommonPolylineOptions {
		lineColor = color
		return this
	}
}
