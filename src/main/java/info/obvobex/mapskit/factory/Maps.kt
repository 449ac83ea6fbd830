/*
 * Defines one map API that both SDK implementations serve. Its signatures use Google model classes
 * such as LatLng, CameraPosition and LatLngBounds, and return Common* wrappers for the objects
 * they create. Callers get an instance from MapFactory.createAndGetMap, and getMapAsync later
 * hands a Maps back to the listener. Listener setters take nullable arguments, and the nested
 * interfaces define the callback shapes.
 */
package info.obvobex.mapskit.factory

import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.view.View
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolygonOptions
import info.obvobex.mapskit.model.CommonCircle
import info.obvobex.mapskit.model.CommonMarker
import info.obvobex.mapskit.model.CommonMarkerOptions
import info.obvobex.mapskit.model.CommonPolygon
import info.obvobex.mapskit.model.CommonPolyline
import info.obvobex.mapskit.model.CommonPolylineOptions
import info.obvobex.mapskit.model.CommonProjection
import info.obvobex.mapskit.utils.DistributeType

interface Maps: UISettings {

	fun onCreate(bundle: Bundle?)

	fun getMapView(): View

	/**
	 * The listener receives a Maps rather than a raw SDK map, so ready callbacks stay independent
	 * of the SDK.
	 */
	fun getMapAsync(onMapReadyListener: OnMapReadyListener)

	fun getCameraPosition(): CameraPosition?

	fun getProjection(): CommonProjection?

	fun getDistributeType(): DistributeType

	fun zoomIn()

	fun zoomOut()

	fun setTrafficEnabled(isTrafficEnabled: Boolean)

	fun isTrafficEnabled(): Boolean

	fun setMyLocationEnabled(enabled: Boolean)

	fun setOnMyLocationChangeListener(myLocationChangeListener: ((Location) -> Unit)?)

	fun getMyLocation(): Location?

	fun snapshot(snapshotReadyListener: SnapshotReadyListener?)

	fun setPadding(left: Int, top: Int, right: Int, bottom: Int)

	/**
	 * Takes the four-value Type enum declared below; getMapType reports the same enum.
	 */
	fun setMapType(mapType: Type)

	fun setBuildings(enabled: Boolean)

	fun setMinZoomPreference(minZoomRatio: Float)

	fun setMaxZoomPreference(maxZoomRatio: Float)

	fun addPolyline(options: CommonPolylineOptions): CommonPolyline

	fun addPolygon(polygonOptions: PolygonOptions): CommonPolygon

	fun addCircle(circleOptions: CircleOptions): CommonCircle

	/**
	 * Takes Any, so the compiler does not check which options class is passed.
	 */
	fun addTileOverlay(tileOverlayOptions: Any)

	fun addMarker(icon: Bitmap, latLng: LatLng): CommonMarker

	fun addMarker(icon: Bitmap, latLng: LatLng, title: String): CommonMarker

	fun addMarker(icon: Bitmap, latLng: LatLng, zIndex: Float): CommonMarker

	fun addMarker(marker: CommonMarkerOptions): CommonMarker

	/**
	 * Coordinates are nullable Floats, unlike the LatLng-based overloads.
	 */
	fun addMarker(title: String, snippet: String, latitude: Float?, longitude: Float?): CommonMarker

	fun setInfoWindowAdapter(infoWindowAdapter: InfoWindowAdapter)

	fun setOnCameraIdleListener(cameraIdleListener: (() -> Unit)?)

	fun setOnCameraMoveListener(cameraMoveListener: (() -> Unit)?)

	fun setOnMapClickListener(mapClickListener: MapClickListener?)

	fun setOnMapLoadedCallback(mapLoadedListener: MapLoadedListener?)

	fun setOnMapLongClickListener(mapLongClickListener: MapLongClickListener?)

	fun setOnMarkerClickListener(onMapMarkerClickListener: OnMapMarkerClickListener?)

	fun setOnMarkerDragListener(onMapMarkerDragListener: OnMapMarkerDragListener?)

	fun setOnInfoWindowClickListener(onInfoWindowClickListener: OnMapInfoWindowClickListener?)

	fun getMapType(): Type

	fun moveCamera(latLng: LatLng)

	fun moveCamera(latitude: Double, longitude: Double, zoomRatio: Float)

	fun moveCamera(zoomRatio: Float)

	fun moveCamera(latLng: LatLng, zoomRatio: Float)

	/**
	 * Shares a LatLng first argument with the Float overload, so the zoom literal picks the
	 * overload: 15f calls the Float version and 15.0 calls this one.
	 */
	fun moveCamera(latLng: LatLng, zoomRatio: Double)

	fun moveCamera(latLngBounds: LatLngBounds, padding: Int)

	fun moveCamera(latLngBounds: LatLngBounds, width: Int, height: Int, padding: Int)

	fun moveCamera(latLng: LatLng, zoomRatio: Float, x: Int, y: Int)

	fun animateCamera(location: Location, zoom: Float, bearing: Float, tilt: Float)

	fun animateCamera(latLng: LatLng)

	/**
	 * Takes Float coordinates, while moveCamera(latitude, longitude, zoomRatio) takes Doubles.
	 */
	fun animateCamera(latitude: Float, longitude: Float, zoomRatio: Float)

	fun animateCamera(zoomRatio: Float)

	fun animateCamera(latLng: LatLng, zoomRatio: Float)

	fun animateCamera(latLng: LatLng, zoomRatio: Float, duration: Int)

	fun animateCamera(latLngBounds: LatLngBounds, padding: Int)

	fun clear()

	interface SnapshotReadyListener {

		fun onSnapshotReady(bitmap: Bitmap)

	}

	interface OnMapReadyListener {

		fun onMapReady(map: Maps)

	}

	interface MapClickListener {

		fun onMapClick(point: LatLng)

	}

	interface MapLoadedListener {

		fun onMapLoaded()

	}

	interface MapLongClickListener {

		fun onMapLongClick(point: LatLng)

	}

	/**
	 * Unlike the listener package's OnMapMarkerClickListener, this one receives a CommonMarker
	 * rather than title and snippet strings, and returns a Boolean.
	 */
	interface OnMapMarkerClickListener {
		fun onMarkerClick(marker: CommonMarker): Boolean
	}

	/**
	 * Implementers must supply all three drag phases, because none has a default body.
	 */
	interface OnMapMarkerDragListener {
		fun onMarkerDrag(marker: CommonMarker)
		fun onMarkerDragEnd(marker: CommonMarker)
		fun onMarkerDragStart(marker: CommonMarker)
	}

	interface OnMapInfoWindowClickListener {
		fun onInfoWindowClick(marker: CommonMarker)
	}

	/**
	 * The position argument is nullable, so handlers must accept null.
	 */
	interface CameraChangeListener {
		fun onCameraChange(position: CameraPosition?)
	}


	/**
	 * Both methods are declared to return a nullable View.
	 */
	interface InfoWindowAdapter {
		fun getInfoWindow(marker: CommonMarker): View?
		fun getInfoContents(marker: CommonMarker): View?
	}

	/**
	 * Map styles accepted by setMapType and returned by getMapType.
	 */
	enum class Type {
		SATELLITE,
		NORMAL,
		HYBRID,
		TERRAIN
	}


}
