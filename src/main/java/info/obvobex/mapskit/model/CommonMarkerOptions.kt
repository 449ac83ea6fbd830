/*
 * Carries everything needed to add one marker to either vendor's map. latLng, anchor and icon stay
 * mutable, so a single options object can be adjusted before it is used.
 */
package info.obvobex.mapskit.model

import android.graphics.Bitmap
import com.google.android.gms.maps.model.LatLng

/**
 * Vendor-neutral marker description. markerId becomes the marker's snippet, which the info-window
 * adapters read ("v-", "rp-" or "tp-" followed by the item id). The anchor is a fraction of the
 * icon, (0.5, 1) being its bottom centre.
 */
class CommonMarkerOptions(
		var latLng: LatLng,
		val title: String,
		image: Bitmap,
		val zIndex: Float = 0f,
		val flat: Boolean = false,
		var anchor: Pair<Float, Float> = Pair(0.5f, 1f),
		val markerId: String = "",
		val draggable: Boolean = false
) {
	var icon: Bitmap = image
}
