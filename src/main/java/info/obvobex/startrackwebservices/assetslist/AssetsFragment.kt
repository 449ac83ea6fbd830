/*
 * Shows the user's assets in two ways: as a list that switches between recently opened assets and
 * all assets, and as a map with vehicle markers, reference-point markers and a geofence for one
 * selected place. Asset data comes from the repository when the view is created, and again each
 * time the UPDATE_VIEWS broadcast arrives between onResume and onPause. updateAssetsLists stores
 * that data, rebuilds the recent list from ids kept in shared preferences, and refreshes the
 * adapter and the vehicle overlay. The map is built only on first request: onMapReady wires the
 * listeners, onMapLoaded creates the vehicle overlay and loads reference points, and the overlays
 * report back through onOverlayReady, which draws them and restores any pending selection. Marker
 * snippets carry a "v" or "rp" prefix and an id after the first dash, which the click, info-window
 * and balloon code parse to find the matching asset or reference point.
 */
package info.obvobex.startrackwebservices.assetslist

import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.maps.model.LatLng

import info.obvobex.mapskit.factory.Maps
import info.obvobex.mapskit.model.CommonMarker
import info.obvobex.mapskit.ui.HuaweiGoogleMapView
import info.obvobex.startrackwebservices.AssetProfileActivity
import info.obvobex.startrackwebservices.FilteredMapActivity
import info.obvobex.startrackwebservices.PlaceProfileActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.adapters.AssetsInfoWindowAdapter
import info.obvobex.startrackwebservices.adapters.AssetsListAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.fragments.AssetsMenuExpandListener
import info.obvobex.startrackwebservices.fragments.AssetsRecentLoader
import info.obvobex.startrackwebservices.fragments.AssetsSearchListener
import info.obvobex.startrackwebservices.fragments.UpdatableMap
import info.obvobex.startrackwebservices.fragments.app
import info.obvobex.startrackwebservices.headerlistview.HeaderListView
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.Fleet
import info.obvobex.startrackwebservices.models.PlaceModel
import info.obvobex.startrackwebservices.models.ReferencePoint
import info.obvobex.startrackwebservices.overlays.AssetsOverlay
import info.obvobex.startrackwebservices.overlays.PlaceOverlay
import info.obvobex.startrackwebservices.overlays.RPMarkersOverlay
import info.obvobex.startrackwebservices.util.ObjectSerializer
import info.obvobex.startrackwebservices.util.PermissionUtils

import java.io.IOException
import java.io.Serializable
import java.util.LinkedList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.dip

class AssetsFragment : Fragment(), AdapterView.OnItemClickListener, Maps.MapLoadedListener, ReadyToDrawCallback, Maps.OnMapMarkerClickListener, Maps.OnMapInfoWindowClickListener, Maps.MapClickListener, Maps.OnMapReadyListener, AssetsListAdapter.OnAddressButtonClickListener, UpdatableMap, MapListAdapter.MapSearchListCallback {
    /**
     * True while the map is in front of the lists; animateMap flips it on each toggle.
     */
    internal var showingMap = false
    /**
     * Tracks whether reference-point markers are shown; the map's toggle button flips it together
     * with the overlay's visibility.
     */
    private var showingRefPoints = false
    /**
     * Handler() binds to the looper of the thread that creates the fragment; it schedules the
     * delayed reference-point reload started by onCameraIdle.
     */
    private val handler = Handler()
    /**
     * Each scope launches on the main thread, so code after a withContext(Dispatchers.IO) block
     * can touch views; onDestroyView cancels the running jobs of all four.
     */
    private val assetsScope = MainScope()
    private val poisScope = MainScope()
    private val poisFromSearchScope = MainScope()
    private val singlePoiScope = MainScope()
    internal var mapListAdapter: MapListAdapter? = null
    private var searchManager: SearchManager? = null
    private var searchView: SearchView? = null
    /**
     * Set when a marker is selected and cleared by a map click; showBalloonIfNeeded reopens the
     * selected marker's info window only while it is true.
     */
    private var showingSelectedMarker = false
    private var lastMarkerSelected: CommonMarker? = null
    /**
     * Set in onMapLoaded and cleared by the first AssetsOverlay that reaches onOverlayReady, so
     * the camera fits the fleet only once per map.
     */
    private var requireCenterMap = false
    internal var hideAnim: Animation? = null
    internal var showAnim: Animation? = null
    private var currentVehiclesOverlay: AssetsOverlay? = null
    private var currentRPOverlay: RPMarkersOverlay? = null
    internal var currentRPGeofence: PlaceOverlay? = null
    /**
     * Zoom seen at the previous camera-idle event; a change triggers a new geofence computation.
     */
    private var lastZoom = 0f
    private var menu: Menu? = null
    /**
     * A vehicle whose address was tapped before the map existed; onMapReady centers on it and
     * onOverlayReady selects its marker, then clears it.
     */
    private var currentVehicle: AssetModel? = null
    internal var listAdapter: AssetsListAdapter? = null
    private var mapView: HuaweiGoogleMapView? = null
    private var mMap: Maps? = null
    /**
     * Chooses whether updateListAdapter feeds the recent or the full list to the adapter;
     * switchToRecentList and switchToAllList set it.
     */
    private var inRecentMode = true
    /**
     * Drained and cancelled in onDestroyView.
     */
    private val cancelableTasks = LinkedList<AsyncTask<*, *, *>>()
    private var allAssets: ArrayList<AssetModel> = arrayListOf()
    internal var recentAssets = arrayListOf<AssetModel>()
    private var fleetsById: Map<Int, Fleet> = emptyMap()
    /**
     * Registered only between onResume and onPause, so updates are not handled while the fragment
     * is in the background.
     */
    private val assetsUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            assetsScope.launch {
                assetsUpdateCoroutine(this@AssetsFragment)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Lets onCreateOptionsMenu add the search and map items to the host's menu.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.assets_list_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val app = this.app
        showingRefPoints = true
        listAdapter = AssetsListAdapter(requireContext())
        listAdapter!!.setOnAddressButtonClickListener(this)
        requireView().findViewById<ListView>(R.id.assetsListView).adapter = listAdapter
        // The map search list is seeded from the app's fleet list and calls back into goToAsset,
        // goToPlace and fetchPois.
        mapListAdapter = MapListAdapter(requireContext(), app.getFSUpdateList(), this)
        requireView().findViewById<HeaderListView>(R.id.lstMapSearch).adapter = mapListAdapter
        val listView = requireView().findViewById<ListView>(R.id.assetsListView)
        listView.onItemClickListener = this
        requireView().findViewById<TextView>(R.id.segBtnRecent).setOnClickListener { switchToRecentList() }
        requireView().findViewById<TextView>(R.id.segBtnName).setOnClickListener { switchToAllList() }
        requireView().findViewById<Button>(R.id.btnViewInMap).setOnClickListener {
            val i = Intent(requireContext(), FilteredMapActivity::class.java)
            // The adapter's filtered rows are copied into a new ArrayList and passed as a
            // Serializable extra, so the map activity receives exactly what the list is showing.
            i.putExtra("asset_list", ArrayList<AssetModel>(listAdapter!!.filteredData) as Serializable)
            startActivity(i)
        }
        // The stored client id (default -2) and user (default empty) are handed to
        // AssetsRecentLoader along with the app.
        val clientID = app.sharedPreferencesFile.getInt("info.obvobex.startrackwebservices.recent_client_id", -2)
        val user = app.sharedPreferencesFile.getString("info.obvobex.startrackwebservices.recent_user", "")
        assetsScope.launch {
            // A failed request or an empty vehicle list leaves the app data and lists as they are,
            // but the recent loader still runs afterwards.
            val current = app.startrackRepo.getCurrentVehicles().getOrNull()
            if (current?.vehicles?.isNotEmpty() == true) {
                app.setCurrentVehiclesData(current.vehicles)
                updateAssetsLists(app.getFSUpdateList(), current.fleets)
            }
            // The recent list belongs to the user who stored it; otherwise all assets are shown.
            AssetsRecentLoader(this@AssetsFragment, app, user ?: "", clientID).load()
        }
    }

    override fun onStart() {
        super.onStart()
        // mapView stays null until loadMap first creates it, so these lifecycle forwards do
        // nothing for a list-only session.
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        ContextCompat.registerReceiver(requireContext(), assetsUpdateReceiver, IntentFilter(getString(R.string.UPDATE_VIEWS)),
                ContextCompat.RECEIVER_NOT_EXPORTED)
        mapView?.onResume()
    }

    override fun onPause() {
        // Pairs with the registration in onResume.
        requireContext().unregisterReceiver(assetsUpdateReceiver)
        mapView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView?.onStop()
        super.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    /**
     * Turns stored ids into assets in the order of the ids and drops ids not found in allAssets.
     * Example: ids [5, 9, 2] with assets 2 and 5 loaded gives [asset 5, asset 2]. If allAssets
     * holds two assets with the same id, associateBy keeps the later one.
     */
    private fun resolveAssets(ids: ArrayList<Long>): ArrayList<AssetModel> {
        val assetsById = allAssets.associateBy { it.id }
        return ArrayList(ids.mapNotNull { assetsById[it] })
    }

    /**
     * Reads the recent id list that storeAssets wrote. A missing preference or an IOException from
     * deserializing yields an empty list, which leaves the recent list empty.
     */
    fun getRecentIds(prefs: SharedPreferences): ArrayList<Long> {
        try {
            val idsJson = prefs.getString("info.obvobex.startrackwebservices.recent_ids", null)
            @Suppress("UNCHECKED_CAST")
            return idsJson?.let { ObjectSerializer.deserialize(it) as ArrayList<Long> } ?: arrayListOf()
        } catch (e: IOException) {
            e.printStackTrace()
            return arrayListOf()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.assets_menu, menu)
        // searchManager and searchView are filled here and are used with !! in
        // onPrepareOptionsMenu and hideKeyboard, so those must run after the menu is created.
        searchManager = app.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchItem = menu.findItem(R.id.assetsMenuSearch)
        searchView = searchItem.actionView as SearchView
        searchView!!.setIconifiedByDefault(true)
        // If the lists are hidden, the map is showing, so the map item gets the list icon when the
        // menu is rebuilt.
        if (requireView().findViewById<RelativeLayout>(R.id.listsLayout).visibility != View.VISIBLE) {
            menu.findItem(R.id.assetsMenuMap).setIcon(R.drawable.ic_action_assets_listview)
        }
        this.menu = menu
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Configure the search info and add any event listeners
        searchView!!.setSearchableInfo(searchManager!!.getSearchableInfo(requireActivity().componentName))
        // New expand and query listeners are attached every time the menu is prepared.
        menu.findItem(R.id.assetsMenuSearch).setOnActionExpandListener(AssetsMenuExpandListener(this))
        searchView!!.setOnQueryTextListener(AssetsSearchListener(this))
        super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        lateinit var anim: Animation
        if (item.itemId == R.id.assetsMenuMap) {
            loadMap(item)
            return true
        }
        // Opening search switches to the full list, then slides the lower bar away and fades the
        // shadow out over 100 ms. Each view is set to GONE only when its animation ends, so it
        // stays visible while animating. The search item still falls through to the superclass
        // result.
        if (item.itemId == R.id.assetsMenuSearch) {
            switchToAllList()
            anim = AnimationUtils.loadAnimation(requireContext(), R.anim.hide_slide_down)
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    requireView().findViewById<View>(R.id.lowerBar).visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            requireView().findViewById<View>(R.id.lowerBar).startAnimation(anim)
            anim = AlphaAnimation(1.0f, 0.0f)
            anim.setDuration(100)
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    requireView().findViewById<View>(R.id.shadow).visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            requireView().findViewById<View>(R.id.shadow).startAnimation(anim)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A vehicle chosen before the map exists (currentVehicle) is where the new map starts, at zoom
     * 17; see onMapReady.
     */
    private fun loadMap(item: MenuItem) {
        // Nothing happens if the layout has no map container.
        val assetsMap = requireView().findViewById<RelativeLayout>(R.id.mapLayout)
        if (assetsMap != null) {
            // The map is created only once. Later calls just toggle between list and map.
            if (mapView == null) {
                val newMapView = requireView().findViewById<HuaweiGoogleMapView>(R.id.assetsMap)
                mapView = newMapView
                // The map view is created after the fragment has already started and resumed, so
                // its onCreate, onStart and onResume are called here by hand to catch up.
                // getMapAsync then leads to onMapReady.
                newMapView.onCreate(Bundle())
                newMapView.onStart()
                newMapView.onResume()
                newMapView.getMapAsync(this)
                val btnShowRefPoints = requireView().findViewById<ImageButton>(R.id.btnShowRefPoints)
                // Each tap flips showingRefPoints, the button background and the overlay's
                // visibility, then toggles the markers and redraws them when the map is ready.
                btnShowRefPoints.setOnClickListener(View.OnClickListener {
                    if (showingRefPoints) {
                        requireView().findViewById<ImageButton>(R.id.btnShowRefPoints).setBackgroundResource(R.drawable.off_background)
                        showingRefPoints = false
                        currentRPOverlay!!.isVisible = false
                    } else {
                        requireView().findViewById<ImageButton>(R.id.btnShowRefPoints).setBackgroundResource(R.drawable.on_background)
                        showingRefPoints = true
                        currentRPOverlay!!.isVisible = true
                    }
                    currentRPOverlay!!.toggleVisibilityOfMarkers()
                    mMap?.let { currentRPOverlay!!.draw(it) }
                })
            }
            animateMap(item)
        }
    }

    /**
     * Toggles between list and map. Returning to the list makes it visible before sliding it up;
     * going to the map hides the list as the slide-down starts. Both animations last 250 ms.
     */
    private fun animateMap(item: MenuItem) {
        if (showingMap) {
            val anim = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_up)
            anim.duration = 250
            requireView().findViewById<RelativeLayout>(R.id.listsLayout).visibility = View.VISIBLE
            item.setIcon(R.drawable.ic_action_assets_listview)
            requireView().findViewById<RelativeLayout>(R.id.listsLayout).startAnimation(anim)
            showingMap = false
        } else {
            val anim = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_down)
            anim.duration = 250
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    requireView().findViewById<RelativeLayout>(R.id.listsLayout).visibility = View.GONE
                }

                override fun onAnimationEnd(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
            })
            item.setIcon(R.drawable.ic_action_assets_listview)
            requireView().findViewById<RelativeLayout>(R.id.listsLayout).startAnimation(anim)
            showingMap = true
        }
    }

    /**
     * Uses searchView's window token, so the options menu must already exist.
     */
    fun hideKeyboard() {
        val imm = app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchView!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * The tapped asset moves to the front of the recent list, any earlier entry for it is removed,
     * and the id list is saved before the profile screen opens.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val asset = listAdapter!!.getItem(position)
        if (recentAssets.contains(asset)) recentAssets.remove(asset)
        recentAssets.add(0, asset)
        storeAssets()
        val intent = Intent(requireContext(), AssetProfileActivity::class.java)
        intent.putExtra("asset", asset as Parcelable)
        startActivity(intent)
    }

    /**
     * Saves only the ids of recentAssets, in order; getRecentIds reads them back. If serializing
     * fails, the key is removed, and later reads return an empty recent list.
     */
    private fun storeAssets() {
        val sharedPreferencesFile = app.sharedPreferencesFile
        Log.d("RECENT", "Starting Store")
        val ids = ArrayList(recentAssets.map { it.id })
        try {
            val idsJson = ObjectSerializer.serialize(ids)
            Log.d("PREFSRECENT", "Storing: $idsJson")
            sharedPreferencesFile.edit().putString("info.obvobex.startrackwebservices.recent_ids", idsJson).apply()
        } catch (e: IOException) {
            Log.e("PREFSRECENT", "Storing error: " + e.message)
            sharedPreferencesFile.edit().remove("info.obvobex.startrackwebservices.recent_ids").apply()
        }
    }

    /**
     * Refreshes the lists from the app's fleet, keeping the fleets already known.
     */
    suspend fun updateAssetsLists() {
        updateAssetsLists(app.getFSUpdateList(), fleetsById.values.toList())
    }

    /**
     * allAssets must be replaced before resolveAssets runs, because recent ids are resolved
     * against it. Ids of assets missing from the new list drop out of recentAssets.
     */
    suspend fun updateAssetsLists(assets: ArrayList<AssetModel>, fleets: List<Fleet>) {
        Log.v("AssetsFragment", "Updating asset lists ${assets.size}")
        allAssets = assets
        fleetsById = fleets.associateBy { it.id }
        if (listAdapter != null) {
            // The scroll offset is saved before the adapter data changes and restored only when it
            // was above zero.
            val listPos = requireView().findViewById<ListView>(R.id.assetsListView).scrollY
            val app = requireContext().applicationContext as StartrackApp
            // The preference read and deserialization run off the main thread; the rest of the
            // method resumes on the main scope.
            val recentIds = withContext(Dispatchers.IO) {
                getRecentIds(app.sharedPreferencesFile)
            }
            recentAssets = resolveAssets(recentIds)
            updateListAdapter()
            if (listPos > 0) requireView().findViewById<ListView>(R.id.assetsListView).scrollY = listPos
        }
        if (mapView != null) {
            // This runs only once onMapLoaded has created the overlay, which redraws its markers
            // in place.
            if (allAssets.isNotEmpty() && currentVehiclesOverlay != null) {
                currentVehiclesOverlay!!.updateAssets(allAssets)
            }
        }
    }

    private fun updateListAdapter() {
        if (inRecentMode)
            listAdapter!!.setData(recentAssets, fleetsById)
        else
            listAdapter!!.setData(allAssets, fleetsById)
    }

    /**
     * Does nothing until both the view and the map object exist.
     */
    override fun updateMapType() {
        if (mapView != null && mMap != null)
            mMap!!.setMapType(app.storedMapType.toMapsKitMapType())
    }

    override fun onMapLoaded() {
        Log.d("MAP", "onMapLoaded")
        // Each camera stop after this point schedules a reference-point reload through
        // onCameraIdle.
        mMap!!.setOnCameraIdleListener { onCameraIdle() }
        // The first vehicle overlay is built from the app's cached list, and reference points are
        // loaded for the initial view. The overlay reports ready at once, so the flag is set first.
        requireCenterMap = true
        currentVehiclesOverlay = AssetsOverlay(requireContext(), this)
        currentVehiclesOverlay!!.updateAssets(app.getFSUpdateList())
        loadPoisToMap()
    }

    /**
     * Called by each overlay once its data is computed. Nothing is drawn if the map is gone, for
     * example after onDestroyView cleared mMap.
     */
    override fun onOverlayReady(overlay: DrawableMapOverlay) {
        val map = mMap ?: return
        if (overlay is AssetsOverlay) {
            overlay.draw(map)
            if (currentVehicle != null) {
                showingSelectedMarker = true
                // The pending vehicle's marker becomes the selection, and the balloon at the end
                // of this method opens its info window.
                lastMarkerSelected = overlay.assetsMarkerMap[currentVehicle!!.id]
                currentVehicle = null
            }
            if (requireCenterMap) {
                requireCenterMap = false
                // The bounds are padded 16 dp, so edge markers are not drawn against the map
                // border. An empty fleet has no bounds.
                overlay.generateBounds()?.let {
                    map.animateCamera(it, requireActivity().dip(16))
                }
            }
        } else if (overlay is RPMarkersOverlay) {
            // The new markers are drawn first, and then the markers replaced by setReferencePoints
            // are removed from the map.
            overlay.draw(map)
            currentRPOverlay!!.removeOldFromMap()
            // refPointIdToTap is set by loadPoisToMap when a search result is being focused. Its
            // marker is clicked once, which also loads its geofence, and the id is cleared so
            // later redraws do not click it again.
            if (currentRPOverlay!!.refPointIdToTap != null) {
                val markerToClick: CommonMarker? = currentRPOverlay!!.markersHashMap.get(currentRPOverlay!!.refPointIdToTap!!)
                currentRPOverlay!!.refPointIdToTap = null
                markerToClick?.let { onMarkerClick(it) }
            }
            // The reference-point toggle button appears only once reference points have been
            // drawn.
            requireView().findViewById<ImageButton>(R.id.btnShowRefPoints).visibility = View.VISIBLE
        } else if (overlay is PlaceOverlay) {
            // Any geofence currently held is cleared from the map before this one draws.
            currentRPGeofence?.removeFromMap()
            overlay.draw(map)
        }
        // Runs after every overlay type, so a selected marker's info window reappears after a
        // redraw.
        showBalloonIfNeeded()
    }

    private fun showBalloonIfNeeded() {
        if (showingSelectedMarker) {
            lastMarkerSelected?.let {
                val snippet = it.snippet ?: ""
                // Snippets hold a type prefix and an id after the first dash. Example: "v-42"
                // gives indexOf("-") = 1, substring(2) = "42", so the id is 42.
                if (snippet.startsWith("v")) {
                    // Markers are looked up again by id in the current overlay, because a refresh
                    // replaces the marker objects. The stored lastMarkerSelected may belong to an
                    // overlay that has already been removed.
                    val id = snippet.substring(snippet.indexOf("-") + 1).toLong()
                    val marker = currentVehiclesOverlay?.assetsMarkerMap?.get(id)
                    if (marker != null) {
                        marker.showInfoWindow()
                        lastMarkerSelected = marker
                    }
                } else if (snippet.startsWith("rp")) {
                    val id = snippet.substring(snippet.indexOf("-") + 1).toLong()
                    // For a reference point, the point is found by id first, and then its marker
                    // is found under the point's own id.
                    currentRPOverlay?.referencePointsHashMap?.get(id)?.let {
                        currentRPOverlay?.markersHashMap?.get(it.id)
                    }?.let {
                        it.showInfoWindow()
                        lastMarkerSelected = it
                    }
                }
            }
        }
    }

    /**
     * If the previous selection was a reference point, its geofence is removed before the new
     * marker is selected. Returning true marks the click as handled, so this method itself opens
     * the info window and moves the camera. Tapping a reference point also starts loading its
     * place geofence.
     */
    override fun onMarkerClick(marker: CommonMarker): Boolean {
        lastMarkerSelected?.let {
            val snippet = it.snippet ?: ""
            if (snippet.startsWith("rp")) {
                if (currentRPGeofence != null) {
                    currentRPGeofence?.removeFromMap()
                }
            }
        }
        lastMarkerSelected = marker
        showingSelectedMarker = true
        marker.showInfoWindow()
        mMap!!.animateCamera(marker.position)
        val snippet = marker.snippet ?: ""
        if (snippet.startsWith("rp")) {
            val id = snippet.substring(snippet.indexOf("-") + 1).toLong()
            currentRPOverlay?.referencePointsHashMap?.get(id)?.let {
                loadSinglePoi(it)
            }
        }
        return true
    }

    override fun goToAsset(assetId: Long) {
        Log.d("GOTO", "Going to asset: $assetId")
        // Does nothing until onMapLoaded has created the vehicle overlay.
        currentVehiclesOverlay?.let {
            val markerToClick = it.assetsMarkerMap[assetId]
            requireView().findViewById<RelativeLayout>(R.id.mapSearchLayout).visibility = View.GONE
            hideKeyboard()
            onMarkerClick(markerToClick!!)
        }
    }

    override fun goToPlace(placeId: Long) {
        requireView().findViewById<RelativeLayout>(R.id.mapSearchLayout).visibility = View.GONE
        hideKeyboard()
        // The chosen place is fetched as a reference point, centered, and focused by
        // loadPoisFromSearch.
        loadPoisFromSearch(placeId)
    }

    /**
     * Places matching the map search text are listed under the matching assets.
     */
    override fun fetchPois(filter: String) {
        poisFromSearchScope.launch {
            // A failed search lists no places.
            val pois = withContext(Dispatchers.IO) {
                // runCatching turns any exception from the fetch into null, and the existing place
                // rows stay as they are.
                runCatching { fetchPoisCoroutine(this@AssetsFragment, filter) }.getOrNull()
            }
            if (pois != null) {
                mapListAdapter?.setPlaces(pois.map { PlaceModel(it) })
            }
        }
    }

    /**
     * The asset is taken from the app's current vehicle data by the id in the snippet. It moves to
     * the front of the recent list, its profile opens, and the list is saved. A reference-point
     * info window opens the place held in currentRPGeofence, which loadSinglePoi set when the
     * marker was tapped; without a loaded geofence it does nothing.
     */
    override fun onInfoWindowClick(marker: CommonMarker) {
        val snippet = marker.snippet ?: ""
        if (snippet.startsWith("v")) {
            val id = snippet.substring(snippet.indexOf("-") + 1).toLong()
            val asset = app.currentVehiclesData?.get(id)
            if (asset != null) {
                if (recentAssets.contains(asset)) recentAssets.remove(asset)
                recentAssets.add(0, asset)
                val intent = Intent(requireContext(), AssetProfileActivity::class.java)
                intent.putExtra("asset", asset as Parcelable)
                startActivity(intent)
                storeAssets()
            }
        } else if (snippet.startsWith("rp")) {
            currentRPGeofence?.let {
                val place = it.place
                val intent = Intent(requireContext(), PlaceProfileActivity::class.java)
                intent.putExtra("place", place as Parcelable)
                startActivity(intent)
            }
        }
    }

    /**
     * Highlights the name button, shows all assets and hides the empty-recent notice.
     */
    fun switchToAllList() {
        requireView().findViewById<TextView>(R.id.segBtnRecent).setBackgroundResource(R.drawable.segmented_btn_right_off)
        requireView().findViewById<TextView>(R.id.segBtnName).setBackgroundResource(R.drawable.segmented_btn_left_on)
        requireView().findViewById<TextView>(R.id.segBtnRecent).setTextColor(ContextCompat.getColor(requireContext(), R.color.stsa_white))
        requireView().findViewById<TextView>(R.id.segBtnName).setTextColor(ContextCompat.getColor(requireContext(), R.color.stsa_darkblue))
        listAdapter!!.setData(allAssets, fleetsById)
        inRecentMode = false
        if (requireView().findViewById<LinearLayout>(R.id.noRecentAssetsLayout).visibility == View.VISIBLE) {
            requireView().findViewById<LinearLayout>(R.id.noRecentAssetsLayout).visibility = View.GONE
        }
    }

    /**
     * Highlights the recent button and shows recentAssets. The empty-recent notice appears when
     * that list is empty; this method never hides it, because switchToAllList does.
     */
    fun switchToRecentList() {
        val app = this.app
        requireView().findViewById<TextView>(R.id.segBtnRecent).setBackgroundResource(R.drawable.segmented_btn_right_on)
        requireView().findViewById<TextView>(R.id.segBtnName).setBackgroundResource(R.drawable.segmented_btn_left_off)
        requireView().findViewById<TextView>(R.id.segBtnRecent).setTextColor(ContextCompat.getColor(app, R.color.stsa_darkblue))
        requireView().findViewById<TextView>(R.id.segBtnName).setTextColor(ContextCompat.getColor(app, R.color.stsa_white))
        listAdapter!!.setData(recentAssets, fleetsById)
        inRecentMode = true
        if (recentAssets.isEmpty()) {
            if (requireView().findViewById<LinearLayout>(R.id.noRecentAssetsLayout).visibility != View.VISIBLE) {
                requireView().findViewById<LinearLayout>(R.id.noRecentAssetsLayout).visibility = View.VISIBLE
            }
        }
    }

    override fun onMapReady(map: Maps) {
        mMap = map
        // The map type comes from the stored preference; updateMapType applies later changes.
        map.setMapType(app.storedMapType.toMapsKitMapType())
        map.setZoomControlsEnabled(false)
        currentVehicle?.let {
            map.moveCamera(LatLng(it.latitude, it.longitude), 17f)
        }
        // The my-location layer and button are enabled only when location permission has already
        // been granted.
        if (PermissionUtils.hasLocationPermission(requireContext())) {
            map.setMyLocationEnabled(true)
            map.setMyLocationButtonEnabled(true)
        }
        map.setInfoWindowAdapter(AssetsInfoWindowAdapter(app))
        // The fragment handles map-loaded, marker, info-window and map clicks; onMapLoaded goes on
        // to build the overlays.
        map.setOnMapLoadedCallback(this)
        map.setOnMarkerClickListener(this)
        map.setOnInfoWindowClickListener(this)
        map.setOnMapClickListener(this)
    }

    /**
     * Called at every camera stop. A zoom change recomputes the current geofence. The
     * reference-point reload is debounced: each stop cancels the pending run and posts a new one
     * 1500 ms later. Example: stops at 0 s and 1.0 s give a single load at 2.5 s.
     */
    fun onCameraIdle() {
        val zoom = mMap?.getCameraPosition()?.zoom ?: lastZoom
        if (lastZoom != zoom) {
            if (currentRPGeofence != null) {
                currentRPGeofence!!.preCompute()
            }
            lastZoom = zoom
        }
        handler.removeCallbacks(executeRPTask)
        handler.postDelayed(executeRPTask, 1500)
        showBalloonIfNeeded()
    }

    /**
     * With no map yet, the vehicle is stored and the map is built, and onMapReady then centers on
     * it. Otherwise its marker is selected, the camera animates to it at zoom 17, and the view
     * toggles through animateMap.
     */
    override fun onAddressClick(vehicle: AssetModel) {
        if (mMap == null) {
            currentVehicle = vehicle
            val item = menu!!.findItem(R.id.assetsMenuMap)
            loadMap(item)
        } else {
            val markerToClick = currentVehiclesOverlay!!.assetsMarkerMap[vehicle.id]
            if (markerToClick != null) {
                lastMarkerSelected = markerToClick
                showingSelectedMarker = true
                markerToClick.showInfoWindow()
            }
            val vehiclePosition = LatLng(vehicle.latitude, vehicle.longitude)
            mMap!!.animateCamera(vehiclePosition, 17.0f)
            val item = menu!!.findItem(R.id.assetsMenuMap)
            animateMap(item)
        }
    }

    /**
     * A single Runnable instance is kept so that removeCallbacks in onCameraIdle and onDestroyView
     * can cancel a pending post.
     */
    private val executeRPTask: Runnable = object : Runnable {
        override fun run() {
            loadPoisToMap()
        }
    }

    /**
     * Reads the visible region's near-left and far-right corners on the main thread and uses them
     * for the repository query; without a map, both corners are (0, 0). Passing poiToFocus makes
     * sure that point is included and tapped after drawing.
     */
    fun loadPoisToMap(poiToFocus: ReferencePoint? = null) {
        val app = this.app
        val visibleRegion = mMap?.getProjection()?.visibleRegion
        val visibleLeft = visibleRegion?.nearLeft ?: LatLng(0.0, 0.0)
        val visibleRight = visibleRegion?.farRight ?: LatLng(0.0, 0.0)
        poisScope.launch {
            val referencePoints = withContext(Dispatchers.IO) {
                app.startrackRepo.getReferencePoints(visibleLeft, visibleRight)
            }
            // The point to focus is added when the area missed it; ids are compared, so it
            // appears once even when the fetched copy is a different instance.
            if (poiToFocus != null && referencePoints != null && poiToFocus.id !in referencePoints.map { it.id }) {
                referencePoints.add(poiToFocus)
            }
            // A single reference-point overlay is reused across loads. setReferencePoints replaces
            // its contents, and removeOldFromMap in onOverlayReady clears the markers that were
            // replaced. The first one is registered with the app.
            val overlay = currentRPOverlay
                    ?: RPMarkersOverlay(app, visibleRegion?.farLeft, visibleRegion?.nearRight, handler, this@AssetsFragment, null).also {
                        currentRPOverlay = it
                        app.setReferencePointMarkersOverlay(it)
                    }
            overlay.refPointIdToTap = poiToFocus?.id
            overlay.setReferencePoints(referencePoints)
            // preCompute ends in onOverlayReady, which draws the markers and clears the old ones.
            overlay.preCompute()
        }
    }

    /**
     * Fetches the tapped reference point's place off the main thread. A null result leaves the
     * current geofence in place. Otherwise a new PlaceOverlay is created with this fragment as its
     * callback, so preCompute leads to onOverlayReady drawing it.
     */
    private fun loadSinglePoi(refPoint: ReferencePoint) {
        singlePoiScope.launch {
            val place = withContext(Dispatchers.IO) {
                app.startrackRepo.getPlace(refPoint.id)
            }
            if (place != null) {
                currentRPGeofence = PlaceOverlay(requireContext(), place).setCallback(this@AssetsFragment)
                currentRPGeofence!!.preCompute()
            }
        }
    }

    /**
     * The reference point again from the server, with its geofence; null when it could not be
     * loaded.
     */
    suspend fun fetchReferencePoint(refPoint: ReferencePoint): ReferencePoint? =
        loadSinglePoiCoroutine(this, refPoint)

    /**
     * A tap on empty map clears the selection, so showBalloonIfNeeded stops reopening info
     * windows, and it also removes any geofence.
     */
    override fun onMapClick(point: LatLng) {
        showingSelectedMarker = false
        lastMarkerSelected = null
        currentRPGeofence?.let {
            it.removeFromMap()
            currentRPGeofence = null
        }
    }

    override fun onDestroyView() {
        // Only the running jobs of these MainScopes are cancelled, so the scopes can launch again
        // when the view is recreated.
        assetsScope.coroutineContext.cancelChildren()
        poisScope.coroutineContext.cancelChildren()
        poisFromSearchScope.coroutineContext.cancelChildren()
        singlePoiScope.coroutineContext.cancelChildren()
        handler.removeCallbacks(executeRPTask)
        while (!cancelableTasks.isEmpty()) {
            cancelableTasks.remove().cancel(true)
        }
        currentRPGeofence?.let {
            // The background geofence computation is interrupted, so it does not call back after
            // the view is gone.
            if (it.getComputeThread()?.isAlive == true) {
                it.getComputeThread()!!.interrupt()
            }
        }
        // Clearing mapView and mMap makes a later loadMap build a fresh map. Callbacks that check
        // mMap then do nothing.
        mapView?.onDestroy()
        mapView = null
        mMap = null
        super.onDestroyView()
    }

    /**
     * The camera jumps to the point without animation before loadPoisToMap reads the visible
     * region. The point is passed as poiToFocus, so it is added if the area query missed it and
     * tapped once drawn. A null result does nothing.
     */
    private fun loadPoisFromSearch(placeID: Long) {
        poisFromSearchScope.launch {
            val referencePoint = withContext(Dispatchers.IO) {
                app.startrackRepo.getReferencePoint(placeID)
            }
            if (referencePoint != null) {
                setMapCenter(LatLng(referencePoint.latitude, referencePoint.longitude), false)
                loadPoisToMap(referencePoint)
            }
        }
    }

    /**
     * Does nothing when the map is not ready.
     */
    fun setMapCenter(position: LatLng, animate: Boolean) {
        if (animate) {
            mMap?.animateCamera(position)
        } else {
            mMap?.moveCamera(position)
        }
    }
}
