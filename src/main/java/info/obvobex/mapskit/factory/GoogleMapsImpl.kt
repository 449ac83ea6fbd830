/*
 * Adapts the common Maps interface to a GoogleMap. Construction picks the host from mapType,
 * onCreate hands over the saved state and the fragment, and getMapAsync stores the ready map
 * before telling the caller. From then on, setters write straight to the map, camera calls build
 * their updates lazily, and add calls return Common wrappers tagged GOOGLE_SERVICES. Listener
 * setters adapt the common listener types to the SDK's own and wrap the SDK Marker again on every
 * event.
 */
package info.obvobex.mapskit.factory

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.TileOverlayOptions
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

/**
 * Maps on the Google Maps SDK. The GoogleMap exists only once getMapAsync has called back; before
 * that, setters and camera moves do nothing and getters answer null (no Maps is handed to callers
 * before then, so adding shapes before ready is a programming error and throws).
 * MAP_VIEW hosts a MapView; MAP_FRAGMENT adds a SupportMapFragment to the container from
 * getMapView when onCreate runs.
 */
class GoogleMapsImpl(context: Context, mapType: MapType) : BaseMaps(context, mapType) {

	/**
	 * Exists only for MAP_VIEW; with MAP_FRAGMENT it stays null and every mapView call below does
	 * nothing.
	 */
	private val mapView: MapView? = if (mapType == MapType.MAP_VIEW) MapView(context) else null
	/**
	 * Created up front, but first handed over in onCreate; null for MAP_VIEW.
	 */
	private val mapFragment: SupportMapFragment? = if (mapType == MapType.MAP_FRAGMENT) SupportMapFragment.newInstance() else null
	/**
	 * Built only when the fragment is, and given a fixed view id because fragments are placed into
	 * containers by id.
	 */
	private val fragmentContainer: FrameLayout? = mapFragment?.let {
		FrameLayout(context).apply { id = R.id.flRootHuaweiGoogleSupportMapFragment }
	}

	/**
	 * Set only by the ready callback and never cleared here; all the map?. calls below do nothing
	 * while it is null.
	 */
	private var map: GoogleMap? = null

	private fun requireMap(): GoogleMap = map ?: throw IllegalStateException("Google map is not ready")

	/**
	 * Takes Marker? so addMarker results can be passed straight in. A null becomes an exception,
	 * so every CommonMarker holds a real marker. Listener callbacks also go through here and get a
	 * new wrapper per event.
	 */
	private fun wrap(marker: Marker?): CommonMarker =
			CommonMarker(DistributeType.GOOGLE_SERVICES, marker ?: throw IllegalStateException("Google map added no marker"))

	override fun onCreate(bundle: Bundle?) {
		// Saved state goes to the MapView only; in MAP_FRAGMENT mode this line does nothing.
		mapView?.onCreate(bundle)
		replaceFragment(mapFragment)
	}

	/**
	 * Throws NullPointerException only for a mapType that built neither host.
	 */
	override fun getMapView(): View = mapView ?: fragmentContainer!!

	override fun getMapAsync(onMapReadyListener: Maps.OnMapReadyListener) {
		// One callback serves whichever host exists. It stores the map before notifying, so the
		// listener can use setters and add shapes at once.
		val callback = com.google.android.gms.maps.OnMapReadyCallback { googleMap ->
			map = googleMap
			onMapReadyListener.onMapReady(this)
		}
		// Only one of these two calls runs, because only one host is non-null.
		mapView?.getMapAsync(callback)
		mapFragment?.getMapAsync(callback)
	}

	// MapsLifeCycle: a fragment follows its activity on its own.
	override fun onStart() {
		// A MapView needs its host's lifecycle relayed in order, from onCreate through onDestroy;
		// with the fragment host these calls do nothing.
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
		// Nothing is kept before the map is ready, so UI settings made earlier are lost; set them
		// in onMapReady.
		map?.uiSettings?.isZoomControlsEnabled = enabled
	}

	override fun setMyLocationButtonEnabled(enabled: Boolean) {
		map?.uiSettings?.isMyLocationButtonEnabled = enabled
	}

	/**
	 * Returns the SDK's own CameraPosition, since the common interface uses Google's type; null
	 * before ready.
	 */
	override fun getCameraPosition(): CameraPosition? = map?.cameraPosition

	override fun getProjection(): CommonProjection? =
			map?.projection?.let { CommonProjection(DistributeType.GOOGLE_SERVICES, it) }

	override fun getDistributeType(): DistributeType = DistributeType.GOOGLE_SERVICES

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
		// Needs a location permission granted at run time. SuppressLint only silences lint, so a
		// missing grant still fails inside the SDK with a SecurityException.
		map?.isMyLocationEnabled = enabled
	}

	@Suppress("DEPRECATION")
	override fun setOnMyLocationChangeListener(myLocationChangeListener: ((Location) -> Unit)?) {
		// Null removes any listener set before; a lambda is adapted into the SDK's deprecated
		// listener type.
		map?.setOnMyLocationChangeListener(myLocationChangeListener?.let { listener ->
			GoogleMap.OnMyLocationChangeListener { listener(it) }
		})
	}

	@Suppress("DEPRECATION")
	override fun getMyLocation(): Location? = map?.myLocation

	override fun snapshot(snapshotReadyListener: Maps.SnapshotReadyListener?) {
		// A null bitmap is dropped, so the listener is then never called.
		map?.snapshot { bitmap ->
			if (bitmap != null) snapshotReadyListener?.onSnapshotReady(bitmap)
		}
	}

	override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
		map?.setPadding(left, top, right, bottom)
	}

	override fun setMapType(mapType: Maps.Type) {
		// The when is exhaustive, so a new Maps.Type value will not compile until it is mapped
		// here.
		map?.mapType = when (mapType) {
			Maps.Type.SATELLITE -> GoogleMap.MAP_TYPE_SATELLITE
			Maps.Type.NORMAL -> GoogleMap.MAP_TYPE_NORMAL
			Maps.Type.HYBRID -> GoogleMap.MAP_TYPE_HYBRID
			Maps.Type.TERRAIN -> GoogleMap.MAP_TYPE_TERRAIN
		}
	}

	/**
	 * MAP_TYPE_NONE, any other constant, and the null before ready all read as NORMAL.
	 */
	override fun getMapType(): Maps.Type = when (map?.mapType) {
		GoogleMap.MAP_TYPE_SATELLITE -> Maps.Type.SATELLITE
		GoogleMap.MAP_TYPE_HYBRID -> Maps.Type.HYBRID
		GoogleMap.MAP_TYPE_TERRAIN -> Maps.Type.TERRAIN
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
		// The common points are already Google LatLng, so they pass through unconverted.
		val polylineOptions = PolylineOptions().addAll(options.points).width(options.lineWidth).color(options.lineColor)
		// The options are built first, then IllegalStateException is thrown if the map is not
		// ready.
		return CommonPolyline(DistributeType.GOOGLE_SERVICES, requireMap().addPolyline(polylineOptions))
	}

	override fun addPolygon(polygonOptions: PolygonOptions): CommonPolygon =
			CommonPolygon(DistributeType.GOOGLE_SERVICES, requireMap().addPolygon(polygonOptions))

	override fun addCircle(circleOptions: CircleOptions): CommonCircle =
			CommonCircle(DistributeType.GOOGLE_SERVICES, requireMap().addCircle(circleOptions))

	override fun addTileOverlay(tileOverlayOptions: Any) {
		// The cast runs only when the map exists, because a safe call skips its argument; options
		// of another type then throw ClassCastException. The created overlay is not returned, so
		// only clear() removes it.
		map?.addTileOverlay(tileOverlayOptions as TileOverlayOptions)
	}

	/**
	 * Each marker overload builds a new descriptor from the Bitmap on every call and throws if the
	 * map is not ready.
	 */
	override fun addMarker(icon: Bitmap, latLng: LatLng): CommonMarker =
			wrap(requireMap().addMarker(MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(icon))))

	override fun addMarker(icon: Bitmap, latLng: LatLng, title: String): CommonMarker =
			wrap(requireMap().addMarker(MarkerOptions().position(latLng).title(title)
					.icon(BitmapDescriptorFactory.fromBitmap(icon))))

	override fun addMarker(icon: Bitmap, latLng: LatLng, zIndex: Float): CommonMarker =
			wrap(requireMap().addMarker(MarkerOptions().position(latLng).zIndex(zIndex)
					.icon(BitmapDescriptorFactory.fromBitmap(icon))))

	override fun addMarker(marker: CommonMarkerOptions): CommonMarker {
		// markerId is stored as the snippet, so a default info window shows the id under the
		// title. The anchor is a fraction of the icon, so (0.5, 1.0) puts the icon's bottom centre
		// on latLng.
		val options = MarkerOptions()
				.position(marker.latLng)
				.title(marker.title)
				.snippet(marker.markerId)
				.icon(BitmapDescriptorFactory.fromBitmap(marker.icon))
				.zIndex(marker.zIndex)
				.flat(marker.flat)
				.anchor(marker.anchor.first, marker.anchor.second)
				.draggable(marker.draggable)
		return wrap(requireMap().addMarker(options))
	}

	// A missing coordinate is taken as 0.
	override fun addMarker(title: String, snippet: String, latitude: Float?, longitude: Float?): CommonMarker {
		// Float is widened to Double: a null latitude and a longitude of 13.4f give LatLng(0.0,
		// 13.399999618530273).
		val position = LatLng((latitude ?: 0f).toDouble(), (longitude ?: 0f).toDouble())
		return wrap(requireMap().addMarker(MarkerOptions().position(position).title(title).snippet(snippet)))
	}

	override fun setInfoWindowAdapter(infoWindowAdapter: Maps.InfoWindowAdapter) {
		// A new CommonMarker wraps the marker on each call; if both methods return null, the SDK
		// draws its default window.
		map?.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
			override fun getInfoWindow(marker: Marker): View? = infoWindowAdapter.getInfoWindow(wrap(marker))

			override fun getInfoContents(marker: Marker): View? = infoWindowAdapter.getInfoContents(wrap(marker))
		})
	}

	override fun setOnCameraIdleListener(cameraIdleListener: (() -> Unit)?) {
		// Passing null clears the listener, and setting another replaces it; the same holds for
		// every listener setter below.
		map?.setOnCameraIdleListener(cameraIdleListener?.let { listener ->
			GoogleMap.OnCameraIdleListener { listener() }
		})
	}

	override fun setOnCameraMoveListener(cameraMoveListener: (() -> Unit)?) {
		map?.setOnCameraMoveListener(cameraMoveListener?.let { listener ->
			GoogleMap.OnCameraMoveListener { listener() }
		})
	}

	override fun setOnMapClickListener(mapClickListener: Maps.MapClickListener?) {
		map?.setOnMapClickListener(mapClickListener?.let { listener ->
			GoogleMap.OnMapClickListener { listener.onMapClick(it) }
		})
	}

	override fun setOnMapLoadedCallback(mapLoadedListener: Maps.MapLoadedListener?) {
		map?.setOnMapLoadedCallback(mapLoadedListener?.let { listener ->
			GoogleMap.OnMapLoadedCallback { listener.onMapLoaded() }
		})
	}

	override fun setOnMapLongClickListener(mapLongClickListener: Maps.MapLongClickListener?) {
		map?.setOnMapLongClickListener(mapLongClickListener?.let { listener ->
			GoogleMap.OnMapLongClickListener { listener.onMapLongClick(it) }
		})
	}

	override fun setOnMarkerClickListener(onMapMarkerClickListener: Maps.OnMapMarkerClickListener?) {
		// The common listener's Boolean goes back to the SDK: true consumes the click, and false
		// lets the default centring and info window run.
		map?.setOnMarkerClickListener(onMapMarkerClickListener?.let { listener ->
			GoogleMap.OnMarkerClickListener { listener.onMarkerClick(wrap(it)) }
		})
	}

	override fun setOnMarkerDragListener(onMapMarkerDragListener: Maps.OnMapMarkerDragListener?) {
		map?.setOnMarkerDragListener(onMapMarkerDragListener?.let { listener ->
			object : GoogleMap.OnMarkerDragListener {
				override fun onMarkerDrag(marker: Marker) = listener.onMarkerDrag(wrap(marker))

				override fun onMarkerDragEnd(marker: Marker) = listener.onMarkerDragEnd(wrap(marker))

				override fun onMarkerDragStart(marker: Marker) = listener.onMarkerDragStart(wrap(marker))
			}
		})
	}

	override fun setOnInfoWindowClickListener(onInfoWindowClickListener: Maps.OnMapInfoWindowClickListener?) {
		map?.setOnInfoWindowClickListener(onInfoWindowClickListener?.let { listener ->
			GoogleMap.OnInfoWindowClickListener { listener.onInfoWindowClick(wrap(it)) }
		})
	}

	// The update is built only when the map exists: CameraUpdateFactory throws before the SDK is
	// initialized.
	private fun move(update: () -> CameraUpdate) {
		map?.moveCamera(update())
	}

	private fun animate(update: () -> CameraUpdate) {
		map?.animateCamera(update())
	}

	override fun moveCamera(latLng: LatLng) = move { CameraUpdateFactory.newLatLng(latLng) }

	override fun moveCamera(latitude: Double, longitude: Double, zoomRatio: Float) =
			move { CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), zoomRatio) }

	override fun moveCamera(zoomRatio: Float) = move { CameraUpdateFactory.zoomTo(zoomRatio) }

	override fun moveCamera(latLng: LatLng, zoomRatio: Float) = move { CameraUpdateFactory.newLatLngZoom(latLng, zoomRatio) }

	override fun moveCamera(latLng: LatLng, zoomRatio: Double) = moveCamera(latLng, zoomRatio.toFloat())

	/**
	 * This bounds form needs the map view laid out, otherwise the SDK throws; the width and height
	 * form below does not.
	 */
	override fun moveCamera(latLngBounds: LatLngBounds, padding: Int) =
			move { CameraUpdateFactory.newLatLngBounds(latLngBounds, padding) }

	override fun moveCamera(latLngBounds: LatLngBounds, width: Int, height: Int, padding: Int) =
			move { CameraUpdateFactory.newLatLngBounds(latLngBounds, width, height, padding) }

	/**
	 * Centres latLng at the zoom, then scrolls the view by x, y pixels.
	 */
	override fun moveCamera(latLng: LatLng, zoomRatio: Float, x: Int, y: Int) {
		move { CameraUpdateFactory.newLatLngZoom(latLng, zoomRatio) }
		// Both steps are instant, so the scroll starts from the centred camera. For example, x 0
		// and y 100 move the camera 100 pixels down, which leaves latLng 100 pixels above the
		// view's centre.
		move { CameraUpdateFactory.scrollBy(x.toFloat(), y.toFloat()) }
	}

	/**
	 * Only the Location's latitude and longitude are used; zoom, bearing and tilt come from the
	 * arguments.
	 */
	override fun animateCamera(location: Location, zoom: Float, bearing: Float, tilt: Float) = animate {
		CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
				.target(LatLng(location.latitude, location.longitude))
				.zoom(zoom)
				.bearing(bearing)
				.tilt(tilt)
				.build())
	}

	override fun animateCamera(latLng: LatLng) = animate { CameraUpdateFactory.newLatLng(latLng) }

	override fun animateCamera(latitude: Float, longitude: Float, zoomRatio: Float) =
			animate { CameraUpdateFactory.newLatLngZoom(LatLng(latitude.toDouble(), longitude.toDouble()), zoomRatio) }

	override fun animateCamera(zoomRatio: Float) = animate { CameraUpdateFactory.zoomTo(zoomRatio) }

	override fun animateCamera(latLng: LatLng, zoomRatio: Float) = animate { CameraUpdateFactory.newLatLngZoom(latLng, zoomRatio) }

	override fun animateCamera(latLng: LatLng, zoomRatio: Float, duration: Int) {
		// Duration is in milliseconds, with no finish callback; the safe call still skips building
		// the update before ready.
		map?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomRatio), duration, null)
	}

	override fun animateCamera(latLngBounds: LatLngBounds, padding: Int) =
			animate { CameraUpdateFactory.newLatLngBounds(latLngBounds, padding) }

	override fun clear() {
		// Removes every marker, shape and overlay while listeners and UI settings stay;
		// CommonMarker objects held elsewhere then refer to removed markers.
		map?.clear()
	}
}
