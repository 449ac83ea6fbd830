/*
 * Shows one trip on a map and lets the user step through its points and through nearby trips. With
 * a TripInformation extra, a one-item strip appears at once and loadTrips later swaps in the full
 * list; a bare trip_id loads just that trip. drawTrip needs both the map from onMapReady and the
 * loaded trip, so whichever arrives last draws it. Overlays precompute and call back into
 * onOverlayReady, which swaps the trip, place and places overlays on the map. Camera idle events
 * recompute the trip overlay on zoom changes and reload the visible places.
 */
package info.obvobex.startrackwebservices

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.Gallery
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.maps.model.LatLng

import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.model.CommonMarker
import info.obvobex.mapskit.ui.HuaweiGoogleMapView
import info.obvobex.startrackwebservices.adapters.PointsListAdapter
import info.obvobex.startrackwebservices.adapters.ScrollTripsAdapter
import info.obvobex.startrackwebservices.adapters.TripWithAlertsInfoWindowAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.assetslist.toMapsKitMapType
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback
import info.obvobex.startrackwebservices.models.AssetDriver
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.PlaceModel
import info.obvobex.startrackwebservices.models.Trip
import info.obvobex.startrackwebservices.models.TripInformation
import info.obvobex.startrackwebservices.overlays.PlaceOverlay
import info.obvobex.startrackwebservices.overlays.RPMarkersOverlay
import info.obvobex.startrackwebservices.overlays.TripWithMarkersOverlay
import info.obvobex.startrackwebservices.util.PermissionUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.dip

/**
 * One trip on the map: its route and points (with the alerts of a point and the places nearby), the list of
 * its points, and a strip of the asset's or driver's trips to move between them. Started with "trip" and
 * "position" (a trip of a list, with "entity" and "asset" or "driver") or with "trip_id" and "trip_point_id"
 * (the trip of a stop, that point selected).
 */
class TripProfileActivity : AppCompatActivity(), ReadyToDrawCallback, Maps.OnMapReadyListener,
    Maps.MapClickListener, Maps.OnMapMarkerClickListener, AdapterView.OnItemClickListener {

    /**
     * Main-looper handler handed to every overlay this screen creates.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var mMap: Maps? = null
    private var entity: StartrackApp.TripEntities? = null
    private var asset: AssetModel? = null
    private var driver: AssetDriver? = null
    private var trips = ArrayList<TripInformation>()

    /** The trip shown: its points and, once drawn, its overlay. */
    private var trip: Trip? = null
    /**
     * Id of the trip last requested, or -1. loadTrip uses it to skip a trip already requested and
     * to drop results that arrive late.
     */
    private var tripId = -1L
    /**
     * Set only in onOverlayReady, and cleared whenever a new trip is loaded.
     */
    internal var currentTrip: TripWithMarkersOverlay? = null
    /**
     * The overlay the camera was last fitted to, so that recomputes after a zoom do not move the
     * camera again.
     */
    private var centeredTripOverlay: TripWithMarkersOverlay? = null
    /** The point to select once the trip is drawn (a stop's point), or -1. */
    private var pendingPointId = -1L
    /**
     * Index into trip.tripPoints, -1 when nothing is selected; the previous and next buttons step
     * from it, and onPointClicked ignores results out of range, such as 0 - 1.
     */
    private var selectedPoint = -1
    /**
     * Zoom at the last camera idle; the trip overlay is recomputed only when it changes.
     */
    private var lastZoom = 0f
    /**
     * Remembered so the info window can be reopened after markers are redrawn; a map tap clears
     * it.
     */
    private var lastMarkerSelected: CommonMarker? = null

    private var placesOverlay: RPMarkersOverlay? = null
    private var placeOverlay: PlaceOverlay? = null

    /**
     * Looked up on every access rather than cached.
     */
    private val mapView get() = findViewById<HuaweiGoogleMapView>(R.id.mapView)
    private val pointsListView get() = findViewById<ListView>(R.id.pointsListView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.trip_profile_layout)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setTitle(R.string.trips_trip)

        entity = intent.getSerializableExtra("entity") as? StartrackApp.TripEntities
        asset = intent.getParcelableExtra("asset")
        driver = intent.getParcelableExtra("driver")
        supportActionBar?.subtitle = intent.getStringExtra("title") ?: asset?.description
        // -1 when absent, so the overlay is given no point to select.
        pendingPointId = intent.getLongExtra("trip_point_id", -1L)

        pointsListView.onItemClickListener = this
        findViewById<Button>(R.id.btnPreviousPoint).setOnClickListener { onPointClicked(selectedPoint - 1) }
        findViewById<Button>(R.id.btnNextPoint).setOnClickListener { onPointClicked(selectedPoint + 1) }

        // Restores from the saved bundle stored under MAP_VIEW_BUNDLE_KEY, or from an empty bundle
        // on a first creation.
        mapView.onCreate(savedInstanceState?.getBundle(MAP_VIEW_BUNDLE_KEY) ?: Bundle())
        // onMapReady arrives later; until then drawTrip returns early.
        mapView.getMapAsync(this)

        val tripInfo = intent.getParcelableExtra<TripInformation>("trip")
        if (tripInfo != null) {
            // The single trip is shown first so the map can start loading before the full list
            // arrives.
            showTrips(arrayListOf(tripInfo), 0)
            loadTrips(tripInfo, intent.getIntExtra("position", 0))
        } else {
            loadTrip(intent.getLongExtra("trip_id", -1L))
        }
    }

    // ---- the strip of trips ----

    private fun showTrips(list: ArrayList<TripInformation>, position: Int) {
        trips = list
        val gallery = findViewById<Gallery>(R.id.tripsGallery)
        gallery.adapter = ScrollTripsAdapter(this, trips)
        // The selection is set before the listener is attached, and the loadTrip below covers the
        // first trip; if the listener fires for that same trip, loadTrip returns at once because
        // the id matches tripId.
        gallery.setSelection(position)
        gallery.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                loadTrip(trips[position].tripId)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        gallery.visibility = View.VISIBLE
        loadTrip(trips[position].tripId)
    }

    /**
     * The trips of the same asset or driver, as the trips screen lists them, to move between; the trip shown
     * stays selected.
     */
    private fun loadTrips(shown: TripInformation, position: Int) {
        val app = application as StartrackApp
        val assetId = asset?.id
        val driverId = driver?.id
        lifecycleScope.launch {
            val list = withContext(Dispatchers.IO) {
                when {
                    // Driver trips are used only for DRIVER_ENTITY with a driver present;
                    // otherwise the asset's trips are used, and with neither the one-item strip
                    // stays.
                    entity == StartrackApp.TripEntities.DRIVER_ENTITY && driverId != null ->
                        app.api.getTripsByDriver(driverId, TripListActivity.TRIPS_TO_DOWNLOAD)
                    assetId != null -> app.api.getTripsList(assetId, TripListActivity.TRIPS_TO_DOWNLOAD)
                    else -> null
                }
            }
            val index = list?.indexOfFirst { it.tripId == shown.tripId } ?: -1
            if (list != null && index >= 0) {
                // The passed position is kept only if the new list holds the same trip there;
                // otherwise the trip's own index is used. With position 3 but the trip at 5, the
                // strip selects 5. If the trip is missing from the list, nothing changes.
                showTrips(list, if (list.getOrNull(position)?.tripId == shown.tripId) position else index)
            }
        }
    }

    // ---- one trip ----

    private fun loadTrip(id: Long) {
        // Choosing the trip already requested does nothing.
        if (id == tripId) return
        tripId = id
        findViewById<RelativeLayout>(R.id.mapProgressBackground).visibility = View.VISIBLE
        lifecycleScope.launch {
            // A negative id is passed to fetchTrip as null.
            val loaded = withContext(Dispatchers.IO) { fetchTrip(id.takeIf { it >= 0 }) }
            // Another trip was chosen meanwhile.
            if (id != tripId) return@launch
            findViewById<RelativeLayout>(R.id.mapProgressBackground).visibility = View.GONE
            if (loaded == null) {
                Toast.makeText(this@TripProfileActivity, R.string.trips_error_loading, Toast.LENGTH_LONG).show()
                return@launch
            }
            trip = loaded
            // Selection and navigation buttons are reset for the new trip.
            selectedPoint = -1
            findViewById<LinearLayout>(R.id.navigationButtonsLayout).visibility = View.GONE
            pointsListView.adapter = PointsListAdapter(this@TripProfileActivity, loaded)
            // The old trip leaves the map before the new one is computed, so points of two trips
            // never show together.
            currentTrip?.removeFromMap()
            currentTrip = null
            drawTrip()
        }
    }

    private fun drawTrip() {
        // Returns early until both the map and a trip exist; being called from loadTrip and from
        // onMapReady makes the later of the two draw.
        val map = mMap ?: return
        val shown = trip ?: return
        val overlay = TripWithMarkersOverlay(this, handler, shown, map, this)
        overlay.pendentToShow = pendingPointId
        // Only the first overlay receives the pending point, so later redraws do not jump back to
        // it.
        pendingPointId = -1L
        overlay.preCompute()
    }

    override fun onOverlayReady(overlay: DrawableMapOverlay) {
        val map = mMap ?: return
        when (overlay) {
            is TripWithMarkersOverlay -> {
                // An overlay of a trip no longer shown is dropped.
                if (overlay.trip !== trip) return
                // A new overlay from drawTrip replaces the old one on the map; a recompute of the
                // current overlay is the same object and is kept.
                if (overlay !== currentTrip) currentTrip?.removeFromMap()
                currentTrip = overlay
                if (overlay.pendentToShow > -1L) {
                    overlay.setOnDrawFinishedListener(object : TripWithMarkersOverlay.OnDrawFinishedListener {
                        override fun onDrawFinished(overlay: TripWithMarkersOverlay) {
                            showPendingPoint(overlay)
                        }
                    })
                }
                // Removing before drawing keeps a recomputed overlay from leaving its earlier
                // markers behind.
                overlay.removeFromMap()
                overlay.draw(map)
                map.setInfoWindowAdapter(TripWithAlertsInfoWindowAdapter(this, overlay))
                showSelectedPointAgain()
                // The camera is fitted once per overlay, only when the trip has points, with 32 dp
                // padding.
                if (centeredTripOverlay !== overlay && overlay.trip.tripPoints.isNotEmpty()) {
                    centeredTripOverlay = overlay
                    map.animateCamera(overlay.getCenteredBounds(), dip(32))
                }
            }
            is RPMarkersOverlay -> {
                // The new places are drawn before the old markers are removed.
                overlay.draw(map)
                overlay.removeOldFromMap()
            }
            is PlaceOverlay -> {
                // Only one place outline stays on the map at a time.
                placeOverlay?.removeFromMap()
                placeOverlay = overlay
                overlay.draw(map)
            }
            else -> overlay.draw(map)
        }
    }

    private fun showPendingPoint(overlay: TripWithMarkersOverlay) {
        val marker = overlay.markersHashMap.get(overlay.pendentToShow)
        // Cleared before the click so the pending point is shown once.
        overlay.pendentToShow = -1L
        marker?.let { onMarkerClick(it) }
    }

    // ---- the points ----

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        onPointClicked(position)
    }

    /**
     * Selects a point of the list: its marker on the map, and the buttons to the previous and next points.
     */
    private fun onPointClicked(position: Int) {
        val points = trip?.tripPoints ?: return
        // Rejects -1 and positions past the end, so Previous on the first point and Next on the
        // last point do nothing.
        if (position !in points.indices) return
        selectedPoint = position
        pointsListView.setItemChecked(position, true)
        val overlay = currentTrip
        val map = mMap
        if (overlay != null && map != null) {
            val point = points[position]
            (overlay.markersHashMap.get(point.id) ?: overlay.addMarker(map, point, position))?.let { onMarkerClick(it) }
        }
        val navigation = findViewById<LinearLayout>(R.id.navigationButtonsLayout)
        // While hidden, the buttons are placed 64 dp below their spot;
        // OnItemClickAnimationEndListener is registered for the next global layout, which
        // requestLayout brings about.
        if (navigation.visibility != View.VISIBLE) navigation.translationY = dip(64).toFloat()
        val pointsListLayout = findViewById<RelativeLayout>(R.id.pointsListLayout)
        pointsListLayout.viewTreeObserver.addOnGlobalLayoutListener(OnItemClickAnimationEndListener(this, 0, position))
        pointsListLayout.requestLayout()
    }

    // ---- the map ----

    override fun onMapReady(map: Maps) {
        mMap = map
        val app = application as StartrackApp
        // The stored map type is applied. The my-location layer is enabled only with location
        // permission, and its button is hidden.
        map.setMapType(app.storedMapType.toMapsKitMapType())
        if (PermissionUtils.hasLocationPermission(this)) {
            map.setMyLocationEnabled(true)
            map.setMyLocationButtonEnabled(false)
        }
        map.setZoomControlsEnabled(true)
        map.setOnMapClickListener(this)
        map.setOnMarkerClickListener(this)
        map.setOnCameraIdleListener { onCameraIdle(map) }
        drawTrip()
    }

    private fun onCameraIdle(map: Maps) {
        val position = map.getCameraPosition() ?: return
        currentTrip?.let {
            // A pan alone does not recompute the overlay; only a new zoom level does, and
            // cameraEvent still receives every idle position.
            if (position.zoom != lastZoom) {
                lastZoom = position.zoom
                it.preCompute()
            }
            it.cameraEvent(map, position)
        }
        loadPlaces(map)
        showSelectedPointAgain()
    }

    /**
     * Opens the info window of the selected point again on its current marker, as the trip's markers are drawn anew.
     */
    private fun showSelectedPointAgain() {
        // Trip-point snippets start with "tp", and the number after the first dash is the point
        // id; "tp-17" finds point 17 among the redrawn markers.
        lastMarkerSelected?.snippet?.takeIf { it.startsWith("tp") }?.let { snippet ->
            currentTrip?.markersHashMap?.get(snippet.substring(snippet.indexOf("-") + 1).toLong())?.let {
                it.showInfoWindow()
                lastMarkerSelected = it
            }
        }
    }

    /**
     * The places in the part of the map shown.
     */
    private fun loadPlaces(map: Maps) {
        val projection = map.getProjection() ?: return
        val app = application as StartrackApp
        lifecycleScope.launch {
            // A null result ends the coroutine and keeps the places already shown.
            val places = withContext(Dispatchers.IO) { fetchReferencePoints(app, projection) } ?: return@launch
            val region = projection.visibleRegion
            // One RPMarkersOverlay is made from the first visible corners and then reused; later
            // loads only replace its places.
            val overlay = placesOverlay
                ?: RPMarkersOverlay(app, region.farLeft, region.nearRight, handler, this@TripProfileActivity, null)
                    .also { placesOverlay = it }
            overlay.setReferencePoints(places)
            overlay.preCompute()
        }
    }

    override fun onMapClick(point: LatLng) {
        // A map tap clears the remembered marker and the place outline; the trip stays.
        lastMarkerSelected = null
        placeOverlay?.removeFromMap()
        placeOverlay = null
    }

    override fun onMarkerClick(marker: CommonMarker): Boolean {
        // Every marker click centres the camera at zoom 17 and returns true, consuming the event.
        lastMarkerSelected = marker
        marker.showInfoWindow()
        mMap?.animateCamera(marker.position, 17f)
        val snippet = marker.snippet ?: return true
        // A snippet such as "rp-8" gives id 8, and its prefix picks trip point or place; a snippet
        // with no number after the dash only opens the window.
        val id = snippet.substring(snippet.indexOf("-") + 1).toLongOrNull() ?: return true
        if (snippet.startsWith("tp")) {
            val point = currentTrip?.trip?.tripPointsHashMap?.get(id) ?: return true
            // Position in the list view, or -1 when the point is not in the list.
            val position = currentTrip?.trip?.tripPoints?.indexOf(point) ?: -1
            if (position >= 0) {
                selectedPoint = position
                pointsListView.setItemChecked(position, true)
                pointsListView.smoothScrollToPosition(position)
            }
            // The alerts of a point are fetched the first time it is opened.
            if ((point.numberOfAlerts ?: 0) >= 1 && point.alertMessage == null) {
                lifecycleScope.launch { loadAlertMessage(point) }
            }
        } else if (snippet.startsWith("rp")) {
            placesOverlay?.referencePointsHashMap?.get(id)?.let { showPlace(it) }
        }
        return true
    }

    /**
     * The outline of a place, loaded again with its geofence.
     */
    private fun showPlace(refPoint: info.obvobex.startrackwebservices.models.ReferencePoint) {
        lifecycleScope.launch {
            // A null result shows a short error and leaves any current outline in place.
            val place = withContext(Dispatchers.IO) { fetchReferencePoint(refPoint) }
            if (place == null) {
                Toast.makeText(this@TripProfileActivity, R.string.error_loading_poi, Toast.LENGTH_SHORT).show()
            } else {
                // Setting this activity as the callback sends the finished outline to
                // onOverlayReady, where it replaces the previous one.
                PlaceOverlay(this@TripProfileActivity, PlaceModel(place)).setCallback(this@TripProfileActivity).preCompute()
            }
        }
    }

    // ---- lifecycle ----

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // An empty bundle is stored under the key that onCreate reads back.
        outState.putBundle(MAP_VIEW_BUNDLE_KEY, Bundle())
    }

    override fun onStart() {
        super.onStart()
        // The MapView receives each lifecycle call: start, resume and low-memory after super;
        // pause, stop and destroy before it.
        mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onDestroy() {
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The Up button acts exactly like Back.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey"
    }
}
