/*
 * Shows one alert passed in the launching intent: its message, date, time, related asset, the
 * people who received the event, and the trip where it happened, drawn on a map. onCreate reads
 * the alert and starts three separate loads: asset info, event receivers and the map. Once the map
 * has loaded, the trip is fetched and wrapped in a TripWithMarkersOverlay. That overlay reports
 * back through onOverlayReady, which draws it and selects the alert's trip point. Network calls
 * run on Dispatchers.IO inside uiScope, with results applied on the main thread, while the marker
 * selection fields are shared by marker clicks, map clicks and camera-idle events.
 */
package info.obvobex.startrackwebservices

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.model.LatLng

import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.model.CommonMarker
import info.obvobex.mapskit.ui.HuaweiGoogleMapView
import info.obvobex.startrackwebservices.adapters.TripWithAlertsInfoWindowAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.assetslist.toMapsKitMapType
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback
import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.EventReceiver
import info.obvobex.startrackwebservices.models.Trip
import info.obvobex.startrackwebservices.models.TripPoint
import info.obvobex.startrackwebservices.overlays.TripWithMarkersOverlay
import info.obvobex.startrackwebservices.services.AlertsUpdateService
import info.obvobex.startrackwebservices.services.MyServiceConnection
import info.obvobex.startrackwebservices.util.DateTool
import info.obvobex.startrackwebservices.util.PermissionUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.startActivity

class AlertProfileActivity: AppCompatActivity(), ReadyToDrawCallback, Maps.OnMapReadyListener, Maps.MapLoadedListener,
        Maps.OnMapInfoWindowClickListener, Maps.MapClickListener, Maps.OnMapMarkerClickListener {

    /**
     * Set in onMapReady and null until then, so every map use goes through ?. or let.
     */
    private var mMap: Maps? = null
    /**
     * True while a marker chosen by onMarkerClick should keep its info window open; onMapClick
     * clears it together with lastMarkerSelected.
     */
    private var showingSelectedMarker = false
    private var lastMarkerSelected: CommonMarker? = null
    /**
     * Zoom seen at the previous camera idle; starting at 0 makes the first idle with a real zoom
     * count as a change.
     */
    private var lastZoom = 0f
    /**
     * Assigned in onOverlayReady once an overlay reports ready, and set back to null in
     * getTripById when a new trip arrives.
     */
    internal var tripOverlay: TripWithMarkersOverlay? = null
    /**
     * Assigned in onCreate only when the extras hold an Alert; the receiver, map callbacks and
     * menu actions all read it.
     */
    private lateinit var alert: Alert
    private val handler = Handler()
    private var asset: AssetModel? = null
    /**
     * Bound in onResume and unbound in onPause; with BIND_AUTO_CREATE, AlertsUpdateService is
     * created while this binding exists.
     */
    private val fleetStatusUpdateConnection: ServiceConnection = MyServiceConnection()
    /**
     * Coroutines launched here resume on the main thread, so they may touch views; onDestroy
     * cancels the scope.
     */
    private val uiScope = MainScope()

    /**
     * Registered only between onResume and onPause. On each REQUEST_UPDATE broadcast it looks up
     * the alert's vehicle again in the app's fleet list and refreshes only the title, falling back
     * to no_asset when there is no match.
     */
    private var assetsUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            val myApp = application as StartrackApp
            asset = myApp.fsUpdateList.firstOrNull{
                it.id == alert.vehicleId()
            }
            findViewById<TextView>(R.id.txtUserTitle).text = asset?.description ?: resources.getString(R.string.no_asset)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.alert_profile_layout)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setTitle(R.string.alert_uppercase)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setIcon(
                ColorDrawable(
                        ContextCompat.getColor(
                                this,
                                android.R.color.transparent
                        )
                )
        )
        val myApp = application as StartrackApp
        val extras = intent.extras
        if (extras != null) {
            if (!myApp.credentialsRepo.validCredentials()) {
                finish()
            }
            // A missing key or a value of another type gives null through the safe cast, which
            // leads to the error toast and finish().
            val receivedAlert = extras.getParcelable<Parcelable>("alert") as? Alert
            if (receivedAlert == null) {
                Toast.makeText(this, R.string.error_loading_alert, Toast.LENGTH_LONG).show()
                finish()
            } else {
                alert = receivedAlert
                findViewById<TextView>(R.id.txtAlertMessage).text = alert.message
                val epochDate = alert.timestampInMillis()
                val timeOfDay = alert.getEpoch()
                findViewById<TextView>(R.id.txtAlertDate).text = DateTool.prettyDayMonthYear(epochDate, this)
                findViewById<TextView>(R.id.txtAlertTime).text = DateTool.prettyTimeOfDay(timeOfDay)
                // Asset info, event receivers and the map load independently, and their results
                // can arrive in any order.
                loadAssetInfo()
                alert.eventId?.let {
                    getEventTask(it)
                }
                // Map view state is reused from the saved state under MapViewBundleKey when
                // present; otherwise an empty bundle is used.
                var mapViewBundle: Bundle? = null
                if (savedInstanceState != null) {
                    mapViewBundle = savedInstanceState.getBundle("MapViewBundleKey")
                }
                //Criar o mapa
                if(mapViewBundle == null) {
                    mapViewBundle = Bundle()
                    // On a first launch savedInstanceState is null, so the new bundle is only
                    // handed to the map view.
                    savedInstanceState?.putBundle("MapViewBundleKey", mapViewBundle)
                }
                // The map view's onCreate must run before getMapAsync; the map then arrives in
                // onMapReady.
                findViewById<HuaweiGoogleMapView>(R.id.mapView).onCreate(mapViewBundle)
                findViewById<HuaweiGoogleMapView>(R.id.mapView).getMapAsync(this)
            }

        } else {
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // Each activity lifecycle step is forwarded to the map view, as in onResume, onPause,
        // onLowMemory, onStop and onDestroy.
        findViewById<HuaweiGoogleMapView>(R.id.mapView).onStart()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        findViewById<HuaweiGoogleMapView>(R.id.mapView).onLowMemory()
    }

    override fun onStop() {
        super.onStop()
        findViewById<HuaweiGoogleMapView>(R.id.mapView).onStop()
    }

    private fun loadAssetInfo() {
        val myApp = application as StartrackApp
        // With no fleet status loaded yet, a refresh is fetched first, and this method runs again
        // only if that refresh succeeds with assets.
        if (myApp.fsUpdateList.isEmpty()) {
            updateFleetStatus()
            return
        }
        // Assets are matched by id against the alert's vehicleId; no match shows no_asset and
        // leaves the icon unchanged.
        val poi = myApp.fsUpdateList.firstOrNull {
            it.id == alert.vehicleId()
        }
        //Carregar o texto
        if (poi != null) {
            asset = poi
            findViewById<TextView>(R.id.txtUserTitle).text = poi.description
            findViewById<ImageButton>(R.id.btnVehicle).setImageResource(AssetModel.getDrawable(poi.type, AssetModel.NO_FILTER))
            // Horizontal asset types keep the default orientation; others are turned a quarter
            // turn counter-clockwise and mirrored vertically through scaleY -1.
            if (poi.isHorizontal) {
                findViewById<ImageButton>(R.id.btnVehicle).rotation = 0f
                findViewById<ImageButton>(R.id.btnVehicle).scaleY = 1f
            } else {
                findViewById<ImageButton>(R.id.btnVehicle).rotation = -90f
                findViewById<ImageButton>(R.id.btnVehicle).scaleY = -1f
            }
        } else {
            findViewById<TextView>(R.id.txtUserTitle).text = resources.getString(R.string.no_asset)
        }
        //Clique no botão
        findViewById<ImageButton>(R.id.btnVehicle).setOnClickListener {
            poi?.let {
                startActivity<AssetProfileActivity>("asset" to it)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.alert_profile_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app; onPause
        // unregisters it.
        val filter = IntentFilter(getString(R.string.REQUEST_UPDATE))
        ContextCompat.registerReceiver(this, assetsUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        bindService(Intent(this, AlertsUpdateService::class.java), fleetStatusUpdateConnection, Context.BIND_AUTO_CREATE)
        findViewById<HuaweiGoogleMapView>(R.id.mapView).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<HuaweiGoogleMapView>(R.id.mapView).onPause()
        unregisterReceiver(assetsUpdateReceiver)
        unbindService(fleetStatusUpdateConnection)
    }

    override fun onDestroy() {
        // The scope is cancelled before the map view is destroyed, so pending network results no
        // longer resume and update views.
        uiScope.cancel()
        findViewById<HuaweiGoogleMapView>(R.id.mapView).onDestroy()
        super.onDestroy()
    }


    /**
     * Runs on every camera idle. Instead of reusing the stored marker object, it parses the trip
     * point id from the selected marker's snippet and fetches that point's marker again from
     * markersHashMap. It then reopens its info window and stores that marker as the selection.
     */
    private fun showBalloonIfItIsCorrect() {
        if (showingSelectedMarker){
            lastMarkerSelected?.let {
                var current: CommonMarker? = null
                val tag = it.snippet
                var tripPointId: Long
                if (tag != null && tag.startsWith("tp")){
                    // The id is the text after the first '-', e.g. snippet "tp-42" gives trip
                    // point 42.
                    tripPointId = tag.substring(tag.indexOf(("-")) + 1).toLong()
                    current = tripOverlay?.markersHashMap?.get(tripPointId)
                }
                current?.let { myNewMarker ->
                    myNewMarker.showInfoWindow()
                    lastMarkerSelected = myNewMarker
                }
            }

        }
    }

    /**
     * A tap on empty map clears the selection, so later camera idles no longer reopen an info
     * window.
     */
    override fun onMapClick(point: LatLng) {
        showingSelectedMarker = false
        lastMarkerSelected = null
    }

    /**
     * The trip is requested only after the map has loaded, because the overlay needs the map;
     * alerts without a tripId show no trip.
     */
    override fun onMapLoaded() {
        alert.tripId?.let{
            getTripById(it)
        }
    }

    /**
     * The activity is the ReadyToDrawCallback for overlays. A trip overlay is stored, drawn and
     * given the info window adapter, while any other overlay is drawn at once if the map exists.
     */
    override fun onOverlayReady(overlay: DrawableMapOverlay) {
        if (overlay is TripWithMarkersOverlay) {
            tripOverlay = overlay
            //Call this here to show selected trippoint after draw
            if (overlay.pendentToShow > -1L) {
                overlay.setOnDrawFinishedListener(object : TripWithMarkersOverlay.OnDrawFinishedListener {
                    override fun onDrawFinished(overlay: TripWithMarkersOverlay) {
                        showTripOverlay()
                    }

                })
            }
            tryToDrawTrip()
            tryToAssignInfoWindowAdapter()
        } else {
            mMap?.let {
                overlay.draw(it)
            }
        }
    }
    /**
     * Selects the pending trip point by running the same path as a user tap on its marker.
     * pendentToShow is then reset to -1 so this happens only once per overlay.
     */
    private fun showTripOverlay() {
        if (tripOverlay!=null && tripOverlay!!.pendentToShow > -1L){
            //Look for the tripPoint
            val tripPointId = tripOverlay!!.pendentToShow
            var tripPointMarker: CommonMarker ?
            tripPointMarker = tripOverlay!!.markersHashMap.get(tripPointId)
            tripPointMarker?.let{
                onMarkerClick(it)
            }
            tripOverlay!!.pendentToShow = -1L
        }
    }

    private fun tryToLoadTrip(trip: Trip) {
        mMap?.let {map ->
            //create tripOverlay; it is stored once it reports ready to draw
            val overlay = TripWithMarkersOverlay(this, handler, trip, map, this)
            // The alert's own trip point becomes the one to select after drawing; -1 when the
            // alert has none.
            overlay.pendentToShow = alert.pointId ?: -1L
            showTripOverlay()
            overlay.preCompute()
        }
    }
    /**
     * The trip is removed from the map before drawing again, so repeated draws of the same overlay
     * do not stack.
     */
    private fun tryToDrawTrip() {
        mMap?.let {map ->
            tripOverlay?.let {myOverlay ->
                myOverlay.removeTripFromMap()
                tripOverlay?.draw(map)
            }
        }
    }

    /**
     * Home acts as back. Delete asks for confirmation first, and only the OK button calls
     * deleteAlertTask, while the neutral button just closes the dialog.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            R.id.deleteAlertMenuButton -> {
                AlertDialog.Builder(this).setTitle(R.string.delete_alert)
                .setMessage(R.string.delete_alert_confirmation)
                .setNeutralButton(R.string.cancel) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.ok) { _: DialogInterface, _: Int ->
                    deleteAlertTask(alert.id)
                }.show()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The adapter needs both the map and the overlay. It is called from onMapReady and
     * onOverlayReady because either may come first, and it does nothing until both exist.
     */
    private fun tryToAssignInfoWindowAdapter(){
        tripOverlay?.let { my_trip_overlay ->
            mMap?.setInfoWindowAdapter(TripWithAlertsInfoWindowAdapter(this, my_trip_overlay))
        }
    }

    /**
     * Receivers are fetched on the IO dispatcher. A null or empty result only hides the progress
     * bar, leaving the count text and list as they were.
     */
    private fun getEventTask(eventId: Long){
        findViewById<ProgressBar>(R.id.progressEventReceivers)?.visibility = View.VISIBLE
        uiScope.launch {
            val eventReceivers = withContext(Dispatchers.IO) {
                val myApp = application as StartrackApp
                myApp.api.getEventPersonsList(eventId)
            }
            findViewById<ProgressBar>(R.id.progressEventReceivers)?.visibility = View.GONE
            if (!eventReceivers.isNullOrEmpty()){
                // One receiver uses one_receivers; more show the count before multiple_receivers,
                // e.g. 3 gives "3 " followed by that string.
                val textNumReceivers =
                        when(eventReceivers.size){
                            0 -> resources.getString(R.string.no_receivers)
                            1 -> resources.getString(R.string.one_receivers)
                            else -> "${eventReceivers.size} ${resources.getString(R.string.multiple_receivers)}"
                        }
                //Cargar como han recibido el mensaje
                findViewById<TextView>(R.id.txtHowManyReceivers).text = textNumReceivers
                var configuredHeader = false
                // remove() takes each receiver from the front and empties the collection; each one
                // becomes an inflated row with a type icon beside its name.
                while (eventReceivers.isNotEmpty()) {
                    val eventReceiver = eventReceivers.remove()
                    val myLayout = View.inflate(this@AlertProfileActivity, R.layout.event_receiver_layout, null)
                    myLayout.findViewById<TextView>(R.id.txtReceiverName).text = eventReceiver.name
                   (myLayout.findViewById<TextView>(R.id.txtReceiverName))
                           .setCompoundDrawablesWithIntrinsicBounds(EventReceiver.getImageResource(eventReceiver.type),0,0,0)
                    // Only the first row hides its separator, so separators appear between rows
                    // and not above the first.
                    if (!configuredHeader) {
                        myLayout.findViewById<View>(R.id.separatorView).visibility = View.GONE
                        configuredHeader = true
                    }
                    findViewById<LinearLayout>(R.id.receiversLayout).addView(myLayout)
                }
            }
        }
    }



    /**
     * Alert text for a trip point is fetched only when a marker needs it. It is stored on the
     * TripPoint, and the marker's info window is reopened so the adapter can show it. A null
     * result shows an error toast.
     */
    private fun getAlertMessage(tripPoint: TripPoint){
        uiScope.launch {
            val alertList = withContext(Dispatchers.IO) {
                val myApp = application as StartrackApp
                myApp.api.getTripPointAlertsList(tripPoint.id)
            }
            if (alertList != null){
                tripPoint.setAlertMessage(alertList)
                tripOverlay?.markersHashMap?.get(tripPoint.id)?.showInfoWindow()
            } else {
                Toast.makeText(this@AlertProfileActivity, R.string.errorGettingAlertMessages, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The progress dialog cannot be cancelled and is dismissed whatever the result. A non-null
     * result replaces the app's currentAlertList and goes back; null shows an error and stays.
     */
    private fun deleteAlertTask(alertId: Long) {
        uiScope.launch {
            //Open dialog
            val myDialog = ProgressDialog.show(this@AlertProfileActivity, "", getString(R.string.deleting_alert), true, false)
            myDialog?.setCanceledOnTouchOutside(false)
            val myApp = application as StartrackApp
            val newList = withContext(Dispatchers.IO) {
                myApp.api.deleteAlert(alertId)
            }
            myDialog.dismiss()
            if (newList != null){
                //Yeah we have the list
                myApp.currentAlertList = newList
                onBackPressed()
            } else {
                Toast.makeText(this@AlertProfileActivity, R.string.errorDeletingAlert, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The progress overlay covers the map while the trip loads. Only a non-null trip clears the
     * old overlay and builds a new one; failure just hides the progress.
     */
    private fun getTripById(tripId: Long) {
        findViewById<RelativeLayout>(R.id.mapProgressBackground).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.mapProgress).visibility = View.VISIBLE
        uiScope.launch {
            val tripToLoad = withContext(Dispatchers.IO) {
                val myApp = application as StartrackApp
                myApp.api.getTrip(tripId)
            }
            findViewById<ProgressBar>(R.id.mapProgress).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.mapProgressBackground).visibility = View.GONE
            if (tripToLoad != null) {
                tripOverlay = null
                tryToLoadTrip(tripToLoad)
            }
        }
    }

    /**
     * Logs in and stores the returned preferences before asking for a fleet status update. Missing
     * preferences count as failure without calling fsUpdate.
     */
    private fun updateFleetStatus() {
        uiScope.launch {
            val resultStatus = withContext(Dispatchers.IO) {
                val myApp = application as StartrackApp
                myApp.api.login()
                val prefs = myApp.api.preferences
                if (prefs != null) {
                    myApp.preferences = prefs
                    return@withContext myApp.api.fsUpdate(myApp)
                }
                return@withContext false
            }
            // Only an explicit true counts as success; anything else shows error_loading_asset.
            if (resultStatus == true) {
                //Cargar aqui
                if ((application as StartrackApp).fsUpdateList.isNotEmpty()) {
                    // loadAssetInfo is called again only when the list is now non-empty, so it
                    // cannot start another refresh from here.
                    loadAssetInfo()
                } else {
                    findViewById<TextView>(R.id.txtUserTitle).text = resources.getString(R.string.no_asset)
                }
            } else {
                val errorToastView = Toast.makeText(this@AlertProfileActivity, R.string.error_loading_asset, Toast.LENGTH_LONG)
                errorToastView.show()
            }
        }
    }
    override fun onMapReady(map: Maps) {
        mMap = map
        val myApp = application as StartrackApp
        mMap?.setZoomControlsEnabled(false)
        mMap?.setMapType(myApp.storedMapType.toMapsKitMapType())
        // The my-location layer is enabled only with location permission, and its own button stays
        // hidden.
        if (PermissionUtils.hasLocationPermission(this)) {
            mMap?.setMyLocationEnabled(true)
            mMap?.setMyLocationButtonEnabled(false)
        }
        mMap?.setOnMapLoadedCallback(this)
        // The overlay is recomputed only when the zoom really changed, e.g. 12 to 14; a pan at the
        // same zoom skips preCompute. In both cases the selected info window is restored.
        mMap?.setOnCameraIdleListener {
            val newZoom = mMap?.getCameraPosition()?.zoom
            if (newZoom != null && lastZoom != newZoom) {
                if (tripOverlay!=null){
                    tripOverlay!!.preCompute()
                }
                lastZoom = newZoom
            }
            showBalloonIfItIsCorrect()
        }
        mMap?.setOnInfoWindowClickListener(this)
        mMap?.setOnMapClickListener(this)
        mMap?.setOnMarkerClickListener(this)
        mMap?.setZoomControlsEnabled(true)
        tryToAssignInfoWindowAdapter()
    }

    /**
     * Only taps on the info window of a trip point marker, once a trip overlay exists, open the
     * options menu.
     */
    override fun onInfoWindowClick(marker: CommonMarker) {
        val snippet = marker.snippet
        if (snippet != null && snippet.startsWith("tp") && tripOverlay!=null){
            openOptionsMenu()
        }
    }

    /**
     * Records the marker as selected, opens its info window and zooms to 17. For trip point
     * markers, it fetches the alert text once when the point has at least one alert and no message
     * yet. A marker whose point is missing from the trip's map is removed and the selection
     * cleared. Returns true to mark the click handled.
     */
    override fun onMarkerClick(marker: CommonMarker): Boolean {
        lastMarkerSelected = marker
        showingSelectedMarker = true
        marker.showInfoWindow()
        mMap?.animateCamera(marker.position, 17f)
        val myTag = marker.snippet
        if (myTag!=null){
            if (myTag.startsWith("tp")){
                val tripPointId = myTag.substring(myTag.indexOf(("-")) + 1).toLong()
                val myTripPoint = tripOverlay?.trip?.tripPointsHashMap?.get(tripPointId)
                if (myTripPoint != null) {
                    //Check if need to retrive alerst for this point
                    myTripPoint.numberOfAlerts?.let { numberOfAlerts ->
                        if (numberOfAlerts >= 1 && myTripPoint.alertMessage == null) {
                            //Go to retieve AlertFromServer
                            getAlertMessage(myTripPoint)
                        }
                    }

                } else {
                    marker.remove()
                    lastMarkerSelected = null
                    showingSelectedMarker = false
                }
            }
        }
        return true
    }
}
