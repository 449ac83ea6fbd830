package info.obvobex.mapskit.factory

import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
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
import info.obvobex.mapskit.utils.MapType

/**
 * Maps for Huawei Mobile Services. Huawei's map renderer is not in this build, so the map view is
 * empty and the map never becomes ready: getMapAsync never calls back, setters and camera moves do
 * nothing, getters answer null, and adding shapes (only possible after ready) throws.
 */
class HuaweiMapsImpl(context: Context, mapType: MapType) : BaseMaps(context, mapType) {

	private val mapView = FrameLayout(context)

	private fun notReady(): Nothing = throw IllegalStateException("Huawei map is not ready")

	override fun onCreate(bundle: Bundle?) {}

	override fun getMapView(): View = mapView

	override fun getMapAsync(onMapReadyListener: Maps.OnMapReadyListener) {}

	override fun onStart() {}

	override fun onResume() {}

	override fun onPause() {}

	override fun onStop() {}

	override fun onDestroy() {}

	override fun onLowMemory() {}

	override fun setZoomControlsEnabled(enabled: Boolean) {}

	override fun setMyLocationButtonEnabled(enabled: Boolean) {}

	override fun getCameraPosition(): CameraPosition? = null

	override fun getProjection(): CommonProjection? = null

	override fun getDistributeType(): DistributeType = DistributeType.HUAWEI_SERVICES

	override fun zoomIn() {}

	override fun zoomOut() {}

	override fun setTrafficEnabled(isTrafficEnabled: Boolean) {}

	override fun isTrafficEnabled(): Boolean = false

	override fun setMyLocationEnabled(enabled: Boolean) {}

	override fun setOnMyLocationChangeListener(myLocationChangeListener: ((Location) -> Unit)?) {}

	override fun getMyLocation(): Location? = null

	override fun snapshot(snapshotReadyListener: Maps.SnapshotReadyListener?) {}

	override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {}

	override fun setMapType(mapType: Maps.Type) {}

	override fun getMapType(): Maps.Type = Maps.Type.NORMAL

	override fun setBuildings(enabled: Boolean) {}

	override fun setMinZoomPreference(minZoomRatio: Float) {}

	override fun setMaxZoomPreference(maxZoomRatio: Float) {}

	override fun addPolyline(options: CommonPolylineOptions): CommonPolyline = notReady()

	override fun addPolygon(polygonOptions: PolygonOptions): CommonPolygon = notReady()

	override fun addCircle(circleOptions: CircleOptions): CommonCircle = notReady()

	override fun addTileOverlay(tileOverlayOptions: Any) {}

	override fun addMarker(icon: Bitmap, latLng: LatLng): CommonMarker = notReady()

	override fun addMarker(icon: Bitmap, latLng: LatLng, title: String): CommonMarker = notReady()

	override fun addMarker(icon: Bitmap, latLng: LatLng, zIndex: Float): CommonMarker = notReady()

	override fun addMarker(marker: CommonMarkerOptions): CommonMarker = notReady()

	override fun addMarker(title: String, snippet: String, latitude: Float?, longitude: Float?): CommonMarker = notReady()

	override fun setInfoWindowAdapter(infoWindowAdapter: Maps.InfoWindowAdapter) {}

	override fun setOnCameraIdleListener(cameraIdleListener: (() -> Unit)?) {}

	override fun setOnCameraMoveListener(cameraMoveListener: (() -> Unit)?) {}

	override fun setOnMapClickListener(mapClickListener: Maps.MapClickListener?) {}

	override fun setOnMapLoadedCallback(mapLoadedListener: Maps.MapLoadedListener?) {}

	override fun setOnMapLongClickListener(mapLongClickListener: Maps.MapLongClickListener?) {}

	override fun setOnMarkerClickListener(onMapMarkerClickListener: Maps.OnMapMarkerClickListener?) {}

	override fun setOnMarkerDragListener(onMapMarkerDragListener: Maps.OnMapMarkerDragListener?) {}

	override fun setOnInfoWindowClickListener(onInfoWindowClickListener: Maps.OnMapInfoWindowClickListener?) {}

	override fun moveCamera(latLng: LatLng) {}

	override fun moveCamera(latitude: Double, longitude: Double, zoomRatio: Float) {}

	override fun moveCamera(zoomRatio: Float) {}

	override fun moveCamera(latLng: LatLng, zoomRatio: Float) {}

	override fun moveCamera(latLng: LatLng, zoomRatio: Double) {}

	override fun moveCamera(latLngBounds: LatLngBounds, padding: Int) {}

	override fun moveCamera(latLngBounds: LatLngBounds, width: Int, height: Int, padding: Int) {}

	override fun moveCamera(latLng: LatLng, zoomRatio: Float, x: Int, y: Int) {}

	override fun animateCamera(location: Location, zoom: Float, bearing: Float, tilt: Float) {}

	override fun animateCamera(latLng: LatLng) {}

	override fun animateCamera(latitude: Float, longitude: Float, zoomRatio: Float) {}

	override fun animateCamera(zoomRatio: Float) {}

	override fun animateCamera(latLng: LatLng, zoomRatio: Float) {}

	override fun animateCamera(latLng: LatLng, zoomRatio: Float, duration: Int) {}

	override fun animateCamera(latLngBounds: LatLngBounds, padding: Int) {}

	override fun clear() {}
}
