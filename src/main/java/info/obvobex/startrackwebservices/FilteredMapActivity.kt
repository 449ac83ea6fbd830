/*
 * Shows a fixed set of assets, passed in the intent, on a map, together with reference points for
 * the visible area. The camera first frames the corners computed from the starting assets.
 * Fleet-status broadcasts then replace the assets with fresh copies that are filtered to the same
 * ids. Each camera stop reloads the reference points, and a tap on a reference-point marker
 * fetches its geometry to draw a geofence. The overlays report back through onOverlayReady, which
 * draws them and reopens the info window of the selected marker so that the selection survives a
 * redraw. Tapping an info window opens the asset or place profile.
 */
package info.obvobex.startrackwebservices

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.model.CommonMarker
import info.obvobex.startrackwebservices.adapters.AssetsInfoWindowAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.AssetProfileActivity
import info.obvobex.startrackwebservices.assetslist.toMapsKitMapType
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.PlaceModel
import info.obvobex.startrackwebservices.models.ReferencePoint
import info.obvobex.startrackwebservices.overlays.AssetsOverlay
import info.obvobex.startrackwebservices.overlays.PlaceOverlay
import info.obvobex.startrackwebservices.overlays.RPMarkersOverlay
import info.obvobex.startrackwebservices.services.FSUpdateService
import info.obvobex.startrackwebservices.services.MyServiceConnection
import info.obvobex.startrackwebservices.util.PermissionUtils
import kotlinx.android.synthetic.main.activity_filtered_map.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.dip
import android.util.LongSparseArray

class FilteredMapActivity : AppCompatActivity(), ReadyToDrawCallback,
    Maps.OnMapMarkerClickListener,
    Maps.MapClickListener,
    Maps.OnMapInfoWindowClickListener,
    Maps.OnMapReadyListener,
    Maps.MapLoadedListener {

    /**
     * Null until onMapReady; every map call checks for null first, so nothing is drawn before
     * then.
     */
    private var mMap: Maps? = null
    private lateinit var currentVehiclesOverlay: AssetsOverlay
    private lateinit var infoWindowAdapter: AssetsInfoWindowAdapter

    /**
     * Two jobs, each with its own Main-thread scope, one for reference-point loads and one for
     * single-point loads, so onDestroy can cancel each group.
     */
    private val loadPoisTaskToMap = Job()
    private val loadPoisTaskToMapScope = CoroutineScope(Dispatchers.Main + loadPoisTaskToMap)

    private val taskToLoadSinglePoi = Job()
    private val taskToLoadSinglePoiScope = CoroutineScope(Dispatchers.Main + taskToLoadSinglePoi)

    /**
     * Whether reference-point markers are shown. onMapReady turns it on, and the button flips it.
     */
    private var showingRefPoints: Boolean = false
    private var currentRPOverlay: RPMarkersOverlay? = null
    /**
     * The geofence of the last reference point that was tapped. A map click or a tap on the next
     * marker removes it, and the info-window click opens its place.
     */
    private var currentRPGeofence: PlaceOverlay? = null

    /**
     * These two let showBalloonIfItIsCorrect reopen the selected marker's info window after an
     * overlay redraw. A map click clears both.
     */
    private var showingSelectedMarker = false
    private var lastMarkerSelected: CommonMarker? = null

    private var isFitToZoomEnabled = false

    /**
     * Created on the main thread and passed to RPMarkersOverlay.
     */
    private val handler: Handler = Handler()

    /**
     * The working asset set. It starts from the intent and is then narrowed to the ids that later
     * updates still contain.
     */
    private val filteredAssets = ArrayList<AssetModel>()

    /**
     * Corners of the starting assets, set in onCreate before the map can be ready, because
     * onMapReady and fitStuffInMap assert them with !!.
     */
    private var topLeft: LatLng? = null
    private var bottomRight: LatLng? = null

    /**
     * On each broadcast, reads the app's latest fleet-status list and passes it to
     * updateAssetsList.
     */
    private var assetsUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val app = context.applicationContext as StartrackApp
            updateAssetsList(app.fsUpdateList)
        }
    }


    /**
     * Bound in onResume and unbound in onPause, like the receiver, so each resume adds exactly one
     * binding and one registration.
     */
    private val fleetStatusUpdateConnection = MyServiceConnection()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filtered_map)

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setTitle(R.string.map)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
        infoWindowAdapter = AssetsInfoWindowAdapter(this)

        // A missing extras bundle, or an asset list that is missing or not an ArrayList, closes
        // the screen, and the map is never set up.
        if (intent.extras != null) {
            val assets = (intent.extras!!.getSerializable(EXTRA_ASSET_LIST) as? ArrayList<AssetModel>)
            if (assets != null) {

                filteredAssets.addAll(assets)

                // Created here, and only on this path, so that onMapLoaded, updateAssetsList and
                // fitStuffInMap find the lateinit set.
                currentVehiclesOverlay = AssetsOverlay(this, this)

                var mapViewBundle: Bundle? = savedInstanceState?.getBundle("MapViewBundleKey")
                if (mapViewBundle == null) {
                    mapViewBundle = Bundle()
                    savedInstanceState?.putBundle("MapViewBundleKey", mapViewBundle)
                }
                // The map view gets the saved bundle, or an empty one on a first start.
                // getMapAsync later calls onMapReady.
                mapView.onCreate(mapViewBundle)
                mapView.getMapAsync(this)

                // Computed before the map is ready, because onMapReady uses the corners.
                setCorners(assets)

                btnShowRefPoints.setOnClickListener {
                    // Until the first reference-point load creates the overlay, the button does
                    // nothing.
                    val currentRPOverlay = currentRPOverlay ?: return@setOnClickListener

                    if (showingRefPoints) {
                        btnShowRefPoints.setBackgroundResource(R.drawable.off_background)
                        showingRefPoints = false
                        currentRPOverlay.isVisible = false
                    } else {
                        btnShowRefPoints.setBackgroundResource(R.drawable.on_background)
                        showingRefPoints = true
                        currentRPOverlay.isVisible = true
                    }
                    // The flag, background, overlay visibility and marker visibility change
                    // together, and the overlay is redrawn only if the map exists.
                    currentRPOverlay.toggleVisibilityOfMarkers()
                    mMap?.let {
                        currentRPOverlay.draw(it)
                    }
                }

            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * Expects at least one asset, because the first one seeds all four bounds. The loop then
     * widens them with the rest.
     */
    private fun setCorners(assets: ArrayList<AssetModel>) {
        var minLatitude = assets[0].latitude
        var maxLatitude = assets[0].latitude
        var minLongitude = assets[0].longitude
        var maxLongitude = assets[0].longitude

        var i = 1
        val l = assets.size
        while ( i < l ) {
            if (minLongitude > assets[i].longitude) {
                minLongitude = assets[i].longitude
            }

            if (maxLongitude < assets[i].longitude ) {
                maxLongitude = assets[i].longitude
            }

            if (minLatitude > assets[i].latitude) {
                minLatitude = assets[i].latitude
            }

            if (maxLatitude < assets[i].latitude ) {
                maxLatitude = assets[i].latitude
            }

            i++
        }
        // North-west and south-east corners. For example, assets at (10, 20) and (12, 18) give
        // topLeft (12, 18) and bottomRight (10, 20).
        topLeft = LatLng(maxLatitude, minLongitude)
        bottomRight = LatLng(minLatitude, maxLongitude)
    }

    override fun onResume() {
        super.onResume()

        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app. The matching
        // unregister is in onPause.
        ContextCompat.registerReceiver(
            this,
            assetsUpdateReceiver,
            IntentFilter(getString(R.string.UPDATE_VIEWS)),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        bindService(
            Intent(this, FSUpdateService::class.java),
            fleetStatusUpdateConnection,
            Context.BIND_AUTO_CREATE
        )

        // The map view follows the activity lifecycle; onStart, onStop, onPause, onLowMemory and
        // onDestroy forward to it in the same way.
        mapView.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.filtered_map, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                // The up arrow acts the same as Back.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onStart() {
        super.onStart()
        mapView.onStart()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onStop() {
        super.onStop()
        mapView.onStop()
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(assetsUpdateReceiver)
        unbindService(fleetStatusUpdateConnection)
        mapView.onPause()
    }

    companion object {
        const val EXTRA_ASSET_LIST = "asset_list"
    }

    /**
     * Runs when an overlay has finished preparing. Each type does its own cleanup first, then the
     * overlay is drawn if the map exists, and then the selected info window is reopened.
     */
    override fun onOverlayReady(overlay: DrawableMapOverlay) {
        when (overlay) {
            is AssetsOverlay -> {
                // Vehicle updates refit the camera only while the fit toggle is on.
                if (isFitToZoomEnabled) {
                    fitStuffInMap()
                }
            }
            is RPMarkersOverlay -> {
                // Old reference-point markers are removed before the new set is drawn.
                currentRPOverlay?.removeOldFromMap()

                // A pending reference-point id is acted on once: it is cleared, and then its
                // marker is tapped in code as if the user had tapped it.
                val referencePointIdToTap = currentRPOverlay?.refPointIdToTap
                if (referencePointIdToTap != null) {
                    val marker = currentRPOverlay?.markersHashMap?.get(referencePointIdToTap)
                    currentRPOverlay?.refPointIdToTap = null
                    if (marker != null) {
                        onMarkerClick(marker)
                    }
                }
            }
            is PlaceOverlay -> currentRPGeofence?.removeFromMap()
        }
        mMap?.let {
            overlay.draw(it)
        }
        showBalloonIfItIsCorrect()
    }

    /**
     * Markers use the snippets "v-<id>" for vehicles and "rp-<id>" for reference points. After a
     * redraw, the new marker for the same id is found and its info window is shown again.
     */
    private fun showBalloonIfItIsCorrect() {
        if (showingSelectedMarker) {
            val snippet = lastMarkerSelected?.snippet
            if (snippet != null && snippet.startsWith("v")) {
                // Everything after the first "-" is parsed as a Long; for example, "v-42" gives
                // 42. A suffix that is not a number throws NumberFormatException.
                val idString = snippet.substring(snippet.indexOf("-") + 1)
                val id = java.lang.Long.parseLong(idString)
                val marker = currentVehiclesOverlay.assetsMarkerMap[id]
                if (marker != null) {
                    marker.showInfoWindow()
                    // The fresh marker replaces the stale one so that later taps compare against
                    // what is on the map.
                    lastMarkerSelected = marker
                }
            } else if (snippet != null && snippet.startsWith("rp")) {
                val idString = snippet.substring(snippet.indexOf("-") + 1)
                val id = java.lang.Long.parseLong(idString)
                val referencePoint = currentRPOverlay?.referencePointsHashMap?.get(id)
                if (referencePoint != null) {
                    val marker = currentRPOverlay?.markersHashMap?.get(referencePoint.id)
                    if (marker != null) {
                        marker.showInfoWindow()
                        lastMarkerSelected = marker
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancelling the jobs stops pending coroutines before they touch views or the map of a
        // destroyed activity.
        loadPoisTaskToMap.cancel()
        taskToLoadSinglePoi.cancel()
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onMapLoaded() {
        val app = application as StartrackApp
        // The overlay gets the assets only once the map has loaded; broadcasts update it after
        // that.
        currentVehiclesOverlay.updateAssets(filteredAssets)
        mMap?.let {
            // Map type and traffic come from the app's stored settings.
            it.setMapType(app.storedMapType.toMapsKitMapType())
            it.setTrafficEnabled(app.trafficEnabled)
            // Each time the camera stops, the reference points are reloaded for the new visible
            // area.
            it.setOnCameraIdleListener {
                loadPoisToMap()
            }
            it.setOnMarkerClickListener(this)
            it.setOnMapClickListener(this)
            it.setZoomControlsEnabled(true)
            it.setOnInfoWindowClickListener(this)
            loadPoisToMap()
        }

    }

    private fun loadPoisToMap() {
        // Nothing loads until the map and its projection are available.
        val mMap = mMap ?: return

        val projection = mMap.getProjection() ?: return

        val app = application as StartrackApp
        // nearLeft and farRight are the bottom-left and top-right corners of the visible region.
        // They are captured before the coroutine starts, so each request belongs to the view at
        // that moment.
        val bottomLeft = projection.visibleRegion.nearLeft
        val upperRight = projection.visibleRegion.farRight
        loadPoisTaskToMapScope.launch {
            val referencePoints = withContext(Dispatchers.IO) {
                app.api.getReferencePoints(bottomLeft, upperRight)
            } ?: return@launch

            if (currentRPOverlay == null) {
                // The first successful load creates the overlay, passing the other two corners of
                // the visible region. Later loads only replace its points.
                currentRPOverlay = RPMarkersOverlay(
                    app,
                    projection.visibleRegion.farLeft,
                    projection.visibleRegion.nearRight,
                    handler,
                    this@FilteredMapActivity,
                    referencePoints
                )
                // The info-window adapter is given the reference points on every load, alongside
                // the overlay.
                infoWindowAdapter.setReferencePoints(referencePoints.toLongSparseArray())
            } else {
                currentRPOverlay?.setReferencePoints(referencePoints)
                infoWindowAdapter.setReferencePoints(referencePoints.toLongSparseArray())
            }
            // Preparation runs after every load, whether the overlay is new or existing.
            currentRPOverlay?.preCompute()
        }
    }

    /**
     * Keeps only the assets from the update whose ids are in the working set, in the update's
     * order, and uses the new objects. For example, ids {3, 7} and an update [1, 7, 3, 9] give [7,
     * 3]. The scan stops once all ids are found, so 9 is never checked. An id missing from one
     * update drops out of the set and cannot come back.
     */
    fun updateAssetsList(assets: ArrayList<AssetModel>) {
        val bucket = ArrayList<AssetModel>(filteredAssets.size)
        var i = 0
        for (asset in assets) {
            for (filteredAsset in filteredAssets) {
                if (asset.id == filteredAsset.id) {
                    bucket.add(asset)
                    i++
                    break
                }
            }
            if (i == filteredAssets.size) {
                break
            }
        }
        filteredAssets.clear()
        filteredAssets.addAll(bucket)
        currentVehiclesOverlay.updateAssets(filteredAssets)
    }

    private fun loadSinglePoi(
        referencePoint: ReferencePoint
    ) {
        // The fetch runs on IO; the overlay and the toast are handled back on the main thread.
        taskToLoadSinglePoiScope.launch {
            val addedPOI = withContext(Dispatchers.IO) {
                val app = application as StartrackApp
                var response = app.api.getReferencePoint("${referencePoint.id}")
                // A null response is treated as an expired session: one login, then one retry. A
                // second null shows the error toast.
                if (response == null) {
                    app.api.login()
                    response = app.api.getReferencePoint("${referencePoint.id}")
                }
                response
            }

            val mMap = mMap

            // When the map is not ready, even a successful fetch shows the error toast.
            if (addedPOI != null && mMap != null) {

                // Non-empty vertices take precedence over the radius. A zero or negative radius
                // with no vertices copies no geometry.
                if (addedPOI.vertices != null && addedPOI.vertices!!.isNotEmpty()) {
                    referencePoint.vertices = addedPOI.vertices
                } else if (addedPOI.radius > 0) {
                    referencePoint.radius = addedPOI.radius
                }

                val place = PlaceModel(referencePoint)

                // This activity is the overlay's callback, so the overlay is drawn through the
                // PlaceOverlay branch of onOverlayReady.
                currentRPGeofence = PlaceOverlay(this@FilteredMapActivity, place)
                    .setCallback(this@FilteredMapActivity)
                    .preCompute() as PlaceOverlay

            } else {
                Toast.makeText(this@FilteredMapActivity, R.string.error_loading_poi, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onMapClick(point: LatLng) {
        // A tap on empty map clears the selection and removes any drawn geofence.
        showingSelectedMarker = false
        lastMarkerSelected = null
        if (currentRPGeofence != null) {
            currentRPGeofence?.removeFromMap()
            currentRPGeofence = null
        }
    }

    override fun onMapReady(map: Maps) {
        mMap = map
        // The location layer and the fit button appear only when location permission has been
        // granted; the built-in location button stays hidden.
        if (PermissionUtils.hasLocationPermission(this)) {
            map.setMyLocationEnabled(true)
            map.setMyLocationButtonEnabled(false)
            btnMapZoomToFit.visibility = View.VISIBLE
            btnMapZoomToFit.setOnClickListener {
                // Toggles fit mode, repaints the button and reframes the camera right away.
                isFitToZoomEnabled = !isFitToZoomEnabled
                paintFitButton()
                fitStuffInMap()

            }
        }

        val boundsBuilder = LatLngBounds.builder()
            .include(topLeft!!)
            .include(bottomRight!!)

        // Several assets are framed by their corners with 100 padding. A single asset gives a
        // zero-size box, so the camera centres on it at zoom 17 instead.
        if (filteredAssets.size > 1 ) {
            map.moveCamera(boundsBuilder.build(), 100)
        } else {
            map.moveCamera(boundsBuilder.build().center, 17f)
        }
        // onMapLoaded finishes the setup once the map reports it has loaded.
        map.setOnMapLoadedCallback(this)
        map.setInfoWindowAdapter(infoWindowAdapter)
        showingRefPoints = true
    }

    private fun paintFitButton() {
        // On: blue card with a white icon. Off: white card with a dark-gray icon.
        if (isFitToZoomEnabled) {
            btnMapZoomToFit.setCardBackgroundColor(
                ContextCompat.getColor(this, R.color.theme_blue)
            )
            imgMapZoomToFit.setColorFilter(
                ContextCompat.getColor(this, R.color.white)
            )
        } else {
            btnMapZoomToFit.setCardBackgroundColor(
                ContextCompat.getColor(this, R.color.white)
            )
            imgMapZoomToFit.setColorFilter(
                ContextCompat.getColor(this, R.color.stsa_darkgray)
            )
        }
    }

    /**
     * Builds one box from the user's location (only when fit mode is on and a location is known)
     * and the bounds of the vehicle overlay.
     */
    private fun fitStuffInMap() {
        var boundingBoxNeeded = false
        val boundsBuilder = LatLngBounds.Builder()

        if (isFitToZoomEnabled) {
            val myLocation = mMap?.getMyLocation()
            if (myLocation != null) {
                boundingBoxNeeded = true
                boundsBuilder.include(LatLng(myLocation.latitude, myLocation.longitude))
            }
        }

        val vehiclesBB = currentVehiclesOverlay.generateBounds()
        if (vehiclesBB != null) {
            boundingBoxNeeded = true
            boundsBuilder.include(vehiclesBB.northeast)
            boundsBuilder.include(vehiclesBB.southwest)
        }

        mMap?.let {

            if (!boundingBoxNeeded) {
                boundsBuilder.include(topLeft!!).include(bottomRight!!)
            }
            val bounds = boundsBuilder.build()

            if (boundingBoxNeeded) {
                // dip converts 64 dp to pixels for the edge padding.
                it.animateCamera(bounds, dip(64))
            } else {
                // With no vehicle or location point, the builder holds the corners of the initial
                // asset set, and the camera centres on them at zoom 16.
                it.animateCamera(bounds.center, 16f)
            }
        }
    }

    override fun onMarkerClick(marker: CommonMarker): Boolean {
        // Tapping a new marker removes the geofence of a previously selected reference point.
        if (lastMarkerSelected != null) {
            if (lastMarkerSelected!!.snippet?.startsWith("rp") == true) {
                currentRPGeofence?.removeFromMap()
            }
        }
        lastMarkerSelected =  marker
        showingSelectedMarker = true
        marker.showInfoWindow()
        // The camera moves to the marker and keeps the current zoom, or uses 17 when the camera
        // position is unknown.
        val zoom = mMap?.getCameraPosition()?.zoom ?: 17f
        mMap?.animateCamera(marker.position, zoom)

        val snippet = marker.snippet
        // Only reference-point markers start a geometry fetch; vehicle markers just show their
        // info window.
        if (snippet != null && snippet.startsWith("rp")) {
            val idString = snippet.substring(snippet.indexOf("-") + 1)
            val id = java.lang.Long.parseLong(idString)
            val referencePoint = currentRPOverlay?.referencePointsHashMap?.get(id)
            if (referencePoint != null) {
                loadSinglePoi(referencePoint)
            }
        }
        return true
    }

    override fun onInfoWindowClick(marker: CommonMarker) {
        // A missing snippet becomes "" and matches neither branch, so nothing opens.
        val snippet = marker.snippet ?: ""
        if (snippet.startsWith("v")) {
            val idString = snippet.substring(snippet.indexOf("-") + 1)
            val id = java.lang.Long.parseLong(idString)
            val app = application as StartrackApp
            // The vehicle is looked up in the app's current data by the parsed id. A missing entry
            // is passed to the profile as null.
            val vehicle: AssetModel? = app.currentVehiclesData[id]
            val intent = Intent(this, AssetProfileActivity::class.java)
            intent.putExtra("asset", vehicle)
            startActivity(intent)
        } else if (snippet.startsWith("rp")) {
            // The place comes from the loaded geofence; until one has loaded, the click does
            // nothing.
            val place = currentRPGeofence?.place ?: return
            val intent = Intent(this, PlaceProfileActivity::class.java)
            intent.putExtra("place", place)
            startActivity(intent)
        }
    }
}

/**
 * Keys each reference point by its id. If two points share an id, the later one replaces the
 * earlier.
 */
fun ArrayList<ReferencePoint>.toLongSparseArray() : LongSparseArray<ReferencePoint> {
    val lsa = LongSparseArray<ReferencePoint>()
    forEach { lsa.append(it.id, it) }
    return lsa
}
