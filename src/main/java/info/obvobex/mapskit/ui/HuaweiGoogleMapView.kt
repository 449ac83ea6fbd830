/*
 * Lets a layout hold a single map view that works on devices with either Huawei or Google
 * services. At construction it asks CheckServiceAvailable which service to use, has MapFactory
 * build that map, and adds the map's view to fill this frame. Every later call is forwarded to
 * that map: onCreate and getMapAsync go through Maps, and the rest go through MapsLifeCycle.
 */
package info.obvobex.mapskit.ui

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout
import info.obvobex.mapskit.factory.MapFactory
import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.factory.MapsLifeCycle
import info.obvobex.mapskit.utils.CheckServiceAvailable
import info.obvobex.mapskit.utils.MapType

/**
 * Map view for layouts: hosts the map of whichever service the device offers (see
 * CheckServiceAvailable). The host passes its lifecycle on, like with a vendor MapView.
 */
class HuaweiGoogleMapView @JvmOverloads constructor(
		context: Context,
		attrs: AttributeSet? = null,
		defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

	/**
	 * The service is chosen once, while the view is constructed, and this view never switches to
	 * the other service afterwards.
	 */
	private val maps: Maps = MapFactory.createAndGetMap(
			context,
			CheckServiceAvailable.getAvailableService(context),
			MapType.MAP_VIEW
	)

	// Every implementation extends BaseMaps.
	private val lifeCycle = maps as MapsLifeCycle

	init {
		// The map's view fills the frame, so the size this view gets in its layout decides the
		// size of the map.
		addView(maps.getMapView(), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
	}

	fun onCreate(bundle: Bundle?) = maps.onCreate(bundle)

	fun getMapAsync(onMapReadyListener: Maps.OnMapReadyListener) = maps.getMapAsync(onMapReadyListener)

	fun onStart() = lifeCycle.onStart()

	fun onResume() = lifeCycle.onResume()

	fun onPause() = lifeCycle.onPause()

	fun onStop() = lifeCycle.onStop()

	fun onDestroy() = lifeCycle.onDestroy()

	fun onLowMemory() = lifeCycle.onLowMemory()
}
