/*
 * Adapts the common Maps interface to a HuaweiMap with the same flow as the Google adapter. The
 * host is chosen at construction, the saved state and fragment are handed over in onCreate, and
 * the ready callback stores the map before telling the caller. Coordinates, bounds and shape
 * options arrive as Google types and are rebuilt as Huawei's before each SDK call. Click points
 * and camera reads are turned back into Google types. SDK objects come back in Common wrappers
 * tagged HUAWEI_SERVICES, and only a MapView has the lifecycle relayed.
 */
package info.obvobex.mapskit.factory

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.huawei.hms.maps.CameraUpdate
import com.huawei.hms.maps.CameraUpdateFactory
import com.huawei.hms.maps.HuaweiMap
import com.huawei.hms.maps.MapView
import com.huawei.hms.maps.SupportMapFragment
import com.huawei.hms.maps.model.BitmapDescriptorFactory
import com.huawei.hms.maps.model.CameraPosition
import com.huawei.hms.maps.model.CircleOptions
import com.huawei.hms.maps.model.LatLng
import com.huawei.hms.maps.model.LatLngBounds
import com.huawei.hms.maps.model.Marker
import com.huawei.hms.maps.model.MarkerOptions
import com.huawei.hms.maps.model.PolygonOptions
import com.huawei.hms.maps.model.PolylineOptions
import com.huawei.hms.maps.model.TileOverlayOptions
import info.obvobex.mapskit.R
import info.obvobex.mapskit.model.CommonCircle
import info.obvobex.mapskit.model.CommonMarker
import info.obvobex.mapskit.model.CommonMarkerOptions
import info.obvobex.mapskit.model.CommonPolygon
import info.obvobex.mapskit.model.CommonPolyline
import info.obvobex.mapskit.model.CommonPolylineOptions
import info.obvobex.mapskit.model.CommonProjection
import info.obvobex.mapskit.utils.DistributeType
import info.obvobex.mapskit.utils.MapType
import info.obvobex.mapskit.utils.google
import info.obvobex.mapskit.utils.huawei
import com.google.android.gms.maps.model.CameraPosition as GoogleCameraPosition
import com.google.android.gms.maps.model.CircleOptions as GoogleCircleOptions
import com.google.android.gms.maps.model.LatLng as GoogleLatLng
import com.google.android.gms.maps.model.LatLngBounds as GoogleLatLngBounds
import com.google.android.gms.maps.model.PolygonOptions as GooglePolygonOptions

/**
 * Maps on Huawei's map SDK, written like GoogleMapsImpl: the HuaweiMap exists only once getMapAsync
 * has called back; before that, setters and camera moves do nothing and getters answer null (adding
 * shapes before ready throws). The Maps interface speaks Google's model types; they are converted
 * to Huawei's here. Huawei's map has no my-location getter or change listener, so getMyLocation
 * answers null and setOnMyLocationChangeListener does nothing.
 * MAP_VIEW hosts a MapView; MAP_FRAGMENT adds a SupportMapFragment to the container from
 * getMapView when onCreate runs.
 */
class HuaweiMapsImpl(context: Context, mapType: MapType) : BaseMaps(context, mapType) {

	/**
	 * Only for MAP_VIEW; otherwise null, so the mapView calls below do nothing.
	 */
	private val mapView: MapView? = if (mapType == MapType.MAP_VIEW) MapView(context) else null
	/**
	 * Made in the constructor, but first handed over in onCreate; null for MAP_VIEW.
	 */
	private val mapFragment: SupportMapFragment? = if (mapType == MapType.MAP_FRAGMENT) SupportMapFragment.newInstance() else null
	/**
	 * Exists only with the fragment and uses the same container id as the Google adapter.
	 */
	private val fragmentContainer: FrameLayout? = mapFragment?.let {
		FrameLayout(context).apply { id = R.id.flRootHuaweiGoogleSupportMapFragment }
	}

	/**
	 * Set only by the ready callback and never cleared here; the null-safe calls below do nothing
	 * until then.
	 */
	private var map: HuaweiMap? = null

	private fun requireMap(): HuaweiMap = map ?: throw IllegalStateException("Huawei map is not ready")

	/**
	 * Takes a non-null Marker, so SDK results and listener markers go straight in; each call makes
	 * a new wrapper.
	 */
	private fun wrap(marker: Marker): CommonMarker = CommonMarker(DistributeType.HUAWEI_SERVICES, marker)

	/**
	 * Converts both corners with the LatLng huawei() helper, keeping southwest first as the Huawei
	 * constructor takes it.
	 */
	private fun GoogleLatLngBounds.huawei() = LatLngBounds(southwest.huawei(), northeast.huawei())

	override fun onCreate(bundle: Bundle?) {
		// Saved state reaches only the MapView; in MAP_FRAGMENT mode this line does nothing.
		mapView?.onCreate(bundle)
		replaceFragment(mapFragment)
	}

	/**
	 * Throws NullPointerException for a mapType that built neither host.
	 */
	override fun getMapView(): View = mapView ?: fragmentContainer!!

	override fun getMapAsync(onMapReadyListener: Maps.OnMapReadyListener) {
		// Stores the map before notifying, so the listener may add shapes and set options at once;
		// only one host calls it.
		val callback = com.huawei.hms.maps.OnMapReadyCallback { huaweiMap ->
			map = huaweiMap
			onMapReadyListener.onMapReady(this)
		}
		mapView?.getMapAsync(callback)
		mapFragment?.getMapAsync(callback)
	}

	// MapsLifeCycle: a fragment follows its activity on its own.
	override fun onStart() {
		// Each lifecycle step is relayed to the MapView only and must follow the host's order; the
		// fragment host ignores these.
		mapView?.onStart()
	}

	override fun onResume() {
		mapView?.onResume()
	}

	override fun onPause() {
		mapView?.onPause()
	}

	override fun onStop() {
		mapView?.onStop()
	}

	override fun onDestroy() {
		mapView?.onDestroy()
	}

	override fun onLowMemory() {
		mapView?.onLowMemory()
	}

	// UISettings
	override fun setZoomControlsEnabled(enabled: Boolean) {
		// Settings made before the map is ready are not stored anywhere and are lost.
		map?.uiSettings?.isZoomControlsEnabled = enabled
	}

	override fun setMyLocationButtonEnabled(enabled: Boolean) {
		map?.uiSettings?.isMyLocationButtonEnabled = enabled
	}

	override fun getCameraPosition(): GoogleCameraPosition? =
			map?.cameraPosition?.let { GoogleCameraPosition(it.target.google(), it.zoom, it.tilt, it.bearing) }

	/**
	 * Stays Huawei's own projection, only tagged HUAWEI_SERVICES; null before ready.
	 */
	override fun getProjection(): CommonProjection? =
			map?.projection?.let { CommonProjection(DistributeType.HUAWEI_SERVICES, it) }

	override fun getDistributeType(): DistributeType = DistributeType.HUAWEI_SERVICES

	override fun zoomIn() {
		map?.animateCamera(CameraUpdateFactory.zoomIn())
	}

	override fun zoomOut() {
		map?.animateCamera(CameraUpdateFactory.zoomOut())
	}

	override fun setTrafficEnabled(isTrafficEnabled: Boolean) {
		map?.isTrafficEnabled = isTrafficEnabled
	}

	override fun isTrafficEnabled(): Boolean = map?.isTrafficEnabled ?: false

	// Callers check the location permission first.
	@SuppressLint("MissingPermission")
	override fun setMyLocationEnabled(enabled: Boolean) {
		// Needs a location permission granted at run time; SuppressLint only quiets lint, so a
		// missing grant still fails inside the SDK.
		map?.isMyLocationEnabled = enabled
	}

	override fun setOnMyLocationChangeListener(myLocationChangeListener: ((Location) -> Unit)?) {}

	override fun getMyLocation(): Location? = null

	override fun snapshot(snapshotReadyListener: Maps.SnapshotReadyListener?) {
		// A null bitmap is dropped, leaving the listener uncalled.
		map?.snapshot { bitmap ->
			if (bitmap != null) snapshotReadyListener?.onSnapshotReady(bitmap)
		}
	}

	override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
		map?.setPadding(left, top, right, bottom)
	}

	override fun setMapType(mapType: Maps.Type) {
		// The when is exhaustive, so any new Maps.Type must be mapped here before the code
		// compiles.
		map?.mapType = when (mapType) {
			Maps.Type.SATELLITE -> HuaweiMap.MAP_TYPE_SATELLITE
			Maps.Type.NORMAL -> HuaweiMap.MAP_TYPE_NORMAL
			Maps.Type.HYBRID -> HuaweiMap.MAP_TYPE_HYBRID
			Maps.Type.TERRAIN -> HuaweiMap.MAP_TYPE_TERRAIN
		}
	}

	/**
	 * MAP_TYPE_NONE, other constants and the null before ready all report NORMAL.
	 */
	override fun getMapType(): Maps.Type = when (map?.mapType) {
		HuaweiMap.MAP_TYPE_SATELLITE -> Maps.Type.SATELLITE
		HuaweiMap.MAP_TYPE_HYBRID -> Maps.Type.HYBRID
		HuaweiMap.MAP_TYPE_TERRAIN -> Maps.Type.TERRAIN
		else -> Maps.Type.NORMAL
	}

	override fun setBuildings(enabled: Boolean) {
		map?.isBuildingsEnabled = enabled
	}

	override fun setMinZoomPreference(minZoomRatio: Float) {
		map?.setMinZoomPreference(minZoomRatio)
	}

	override fun setMaxZoomPreference(maxZoomRatio: Float) {
		map?.setMaxZoomPreference(maxZoomRatio)
	}

	override fun addPolyline(options: CommonPolylineOptions): CommonPolyline {
		// Every Google point is converted to Huawei's LatLng before adding; width and colour pass
		// through unchanged.
		val polylineOptions = PolylineOptions().addAll(options.points.map { it.huawei() }).width(options.lineWidth).color(options.lineColor)
		// Throws IllegalStateException after building the options if the map is not ready.
		return CommonPolyline(DistributeType.HUAWEI_SERVICES, requireMap().addPolyline(polylineOptions))
	}

	override fun addPolygon(polygonOptions: GooglePolygonOptions): CommonPolygon {
		// Only the points, fill colour, stroke colour and stroke width are copied. Holes, z-index,
		// visibility, geodesic and click settings of the Google options take Huawei's defaults.
		val options = PolygonOptions().addAll(polygonOptions.points.map { it.huawei() })
				.fillColor(polygonOptions.fillColor)
				.strokeColor(polygonOptions.strokeColor)
				.strokeWidth(polygonOptions.strokeWidth)
		return CommonPolygon(DistributeType.HUAWEI_SERVICES, requireMap().addPolygon(options))
	}

	override fun addCircle(circleOptions: GoogleCircleOptions): CommonCircle {
		// Copies the centre, the radius in metres, the fill and the stroke; other Google circle
		// settings take Huawei's defaults.
		val options = CircleOptions().center(circleOptions.center.huawei())
				.radius(circleOptions.radius)
				.fillColor(circleOptions.fillColor)
				.strokeColor(circleOptions.strokeColor)
				.strokeWidth(circleOptions.strokeWidth)
		return CommonCircle(DistributeType.HUAWEI_SERVICES, requireMap().addCircle(options))
	}

	override fun addTileOverlay(tileOverlayOptions: Any) {
		// The cast runs only when the map exists. The Any must be Huawei's TileOverlayOptions,
		// because Google's throws ClassCastException. The overlay is not returned, so clear() is
		// the only way here to remove it.
		map?.addTileOverlay(tileOverlayOptions as TileOverlayOptions)
	}

	/**
	 * Each marker overload converts the Google position with huawei() and builds a fresh
	 * descriptor from the Bitmap.
	 */
	override fun addMarker(icon: Bitmap, latLng: GoogleLatLng): CommonMarker =
			wrap(requireMap().addMarker(MarkerOptions().position(latLng.huawei()).icon(BitmapDescriptorFactory.fromBitmap(icon))))

	override fun addMarker(icon: Bitmap, latLng: GoogleLatLng, title: String): CommonMarker =
			wrap(requireMap().addMarker(MarkerOptions().position(latLng.huawei()).title(title)
					.icon(BitmapDescriptorFactory.fromBitmap(icon))))

	override fun addMarker(icon: Bitmap, latLng: GoogleLatLng, zIndex: Float): CommonMarker =
			wrap(requireMap().addMarker(MarkerOptions().position(latLng.huawei()).zIndex(zIndex)
					.icon(BitmapDescriptorFactory.fromBitmap(icon))))

	override fun addMarker(marker: CommonMarkerOptions): CommonMarker {
		// markerId is carried as the snippet; anchorMarker takes the same fractions as Google's
		// anchor, with (0.5, 1.0) being bottom centre.
		val options = MarkerOptions()
				.position(marker.latLng.huawei())
				.title(marker.title)
				.snippet(marker.markerId)
				.icon(BitmapDescriptorFactory.fromBitmap(marker.icon))
				.zIndex(marker.zIndex)
				.flat(marker.flat)
				.anchorMarker(marker.anchor.first, marker.anchor.second)
				.draggable(marker.draggable)
		return wrap(requireMap().addMarker(options))
	}

	// A missing coordinate is taken as 0.
	override fun addMarker(title: String, snippet: String, latitude: Float?, longitude: Float?): CommonMarker {
		// Builds Huawei's LatLng directly from the widened Floats, with no Google step.
		val position = LatLng((latitude ?: 0f).toDouble(), (longitude ?: 0f).toDouble())
		return wrap(requireMap().addMarker(MarkerOptions().position(position).title(title).snippet(snippet)))
	}

	override fun setInfoWindowAdapter(infoWindowAdapter: Maps.InfoWindowAdapter) {
		// Each call wraps the marker anew before handing it to the common adapter.
		map?.setInfoWindowAdapter(object : HuaweiMap.InfoWindowAdapter {
			override fun getInfoWindow(marker: Marker): View? = infoWindowAdapter.getInfoWindow(wrap(marker))

			override fun getInfoContents(marker: Marker): View? = infoWindowAdapter.getInfoContents(wrap(marker))
		})
	}

	override fun setOnCameraIdleListener(cameraIdleListener: (() -> Unit)?) {
		// Null clears the listener and a new one replaces it; the same holds for the setters
		// below.
		map?.setOnCameraIdleListener(cameraIdleListener?.let { listener ->
			HuaweiMap.OnCameraIdleListener { listener() }
		})
	}

	override fun setOnCameraMoveListener(cameraMoveListener: (() -> Unit)?) {
		map?.setOnCameraMoveListener(cameraMoveListener?.let { listener ->
			HuaweiMap.OnCameraMoveListener { listener() }
		})
	}

	override fun setOnMapClickListener(mapClickListener: Maps.MapClickListener?) {
		// Huawei's click point is turned back into Google's LatLng with google() before the
		// listener sees it.
		map?.setOnMapClickListener(mapClickListener?.let { listener ->
			HuaweiMap.OnMapClickListener { listener.onMapClick(it.google()) }
		})
	}

	override fun setOnMapLoadedCallback(mapLoadedListener: Maps.MapLoadedListener?) {
		map?.setOnMapLoadedCallback(mapLoadedListener?.let { listener ->
			HuaweiMap.OnMapLoadedCallback { listener.onMapLoaded() }
		})
	}

	override fun setOnMapLongClickListener(mapLongClickListener: Maps.MapLongClickListener?) {
		// Long clicks are converted to Google's LatLng the same way.
		map?.setOnMapLongClickListener(mapLongClickListener?.let { listener ->
			HuaweiMap.OnMapLongClickListener { listener.onMapLongClick(it.google()) }
		})
	}

	override fun setOnMarkerClickListener(onMapMarkerClickListener: Maps.OnMapMarkerClickListener?) {
		// The listener's Boolean goes back to the SDK, where true consumes the click.
		map?.setOnMarkerClickListener(onMapMarkerClickListener?.let { listener ->
			HuaweiMap.OnMarkerClickListener { listener.onMarkerClick(wrap(it)) }
		})
	}

	override fun setOnMarkerDragListener(onMapMarkerDragListener: Maps.OnMapMarkerDragListener?) {
		// Each drag event wraps the same Huawei Marker anew.
		map?.setOnMarkerDragListener(onMapMarkerDragListener?.let { listener ->
			object : HuaweiMap.OnMarkerDragListener {
				override fun onMarkerDrag(marker: Marker) = listener.onMarkerDrag(wrap(marker))

				override fun onMarkerDragEnd(marker: Marker) = listener.onMarkerDragEnd(wrap(marker))

				override fun onMarkerDragStart(marker: Marker) = listener.onMarkerDragStart(wrap(marker))
			}
		})
	}

	override fun setOnInfoWindowClickListener(onInfoWindowClickListener: Maps.OnMapInfoWindowClickListener?) {
		map?.setOnInfoWindowClickListener(onInfoWindowClickListener?.let { listener ->
			HuaweiMap.OnInfoWindowClickListener { listener.onInfoWindowClick(wrap(it)) }
		})
	}

	// The update is built only when the map exists, as in GoogleMapsImpl.
	private fun move(update: () -> CameraUpdate) {
		map?.moveCamera(update())
	}

	private fun animate(update: () -> CameraUpdate) {
		map?.animateCamera(update())
	}

	/**
	 * Google coordinates are converted with huawei() inside the lambda, so nothing is converted
	 * before ready.
	 */
	override fun moveCamera(latLng: GoogleLatLng) = move { CameraUpdateFactory.newLatLng(latLng.huawei()) }

	override fun moveCamera(latitude: Double, longitude: Double, zoomRatio: Float) =
			move { CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), zoomRatio) }

	override fun moveCamera(zoomRatio: Float) = move { CameraUpdateFactory.zoomTo(zoomRatio) }

	override fun moveCamera(latLng: GoogleLatLng, zoomRatio: Float) = move { CameraUpdateFactory.newLatLngZoom(latLng.huawei(), zoomRatio) }

	override fun moveCamera(latLng: GoogleLatLng, zoomRatio: Double) = moveCamera(latLng, zoomRatio.toFloat())

	/**
	 * Bounds are converted corner by corner through the huawei() helper defined above.
	 */
	override fun moveCamera(latLngBounds: GoogleLatLngBounds, padding: Int) =
			move { CameraUpdateFactory.newLatLngBounds(latLngBounds.huawei(), padding) }

	override fun moveCamera(latLngBounds: GoogleLatLngBounds, width: Int, height: Int, padding: Int) =
			move { CameraUpdateFactory.newLatLngBounds(latLngBounds.huawei(), width, height, padding) }

	/**
	 * Centres latLng at the zoom, then scrolls the view by x, y pixels.
	 */
	override fun moveCamera(latLng: GoogleLatLng, zoomRatio: Float, x: Int, y: Int) {
		move { CameraUpdateFactory.newLatLngZoom(latLng.huawei(), zoomRatio) }
		// Both moves are instant, so the scroll applies to the camera just centred on latLng.
		move { CameraUpdateFactory.scrollBy(x.toFloat(), y.toFloat()) }
	}

	override fun animateCamera(location: Location, zoom: Float, bearing: Float, tilt: Float) = animate {
		// Huawei's constructor takes tilt before bearing, the reverse of this method's parameters:
		// a bearing of 90 and a tilt of 30 give CameraPosition(target, zoom, 30, 90).
		CameraUpdateFactory.newCameraPosition(CameraPosition(LatLng(location.latitude, location.longitude), zoom, tilt, bearing))
	}

	override fun animateCamera(latLng: GoogleLatLng) = animate { CameraUpdateFactory.newLatLng(latLng.huawei()) }

	override fun animateCamera(latitude: Float, longitude: Float, zoomRatio: Float) =
			animate { CameraUpdateFactory.newLatLngZoom(LatLng(latitude.toDouble(), longitude.toDouble()), zoomRatio) }

	override fun animateCamera(zoomRatio: Float) = animate { CameraUpdateFactory.zoomTo(zoomRatio) }

	override fun animateCamera(latLng: GoogleLatLng, zoomRatio: Float) = animate { CameraUpdateFactory.newLatLngZoom(latLng.huawei(), zoomRatio) }

	override fun animateCamera(latLng: GoogleLatLng, zoomRatio: Float, duration: Int) {
		// Duration is in milliseconds, with no finish callback; the update is built only when the
		// map exists.
		map?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng.huawei(), zoomRatio), duration, null)
	}

	override fun animateCamera(latLngBounds: GoogleLatLngBounds, padding: Int) =
			animate { CameraUpdateFactory.newLatLngBounds(latLngBounds.huawei(), padding) }

	override fun clear() {
		// Removes all markers, shapes and overlays; CommonMarker wrappers held by callers then
		// point at removed markers.
		map?.clear()
	}
}
