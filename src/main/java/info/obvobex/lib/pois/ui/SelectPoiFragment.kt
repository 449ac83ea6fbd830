/*
 * Shows a full-screen dialog for picking a point of interest, either from suggestions based on the
 * device location or from a typed search, and passes the choice to the hosting context through
 * PoiSelectedListener. show() stores the options as arguments. onCreateView creates the two list
 * adapters and the view model and applies the id filters, and onViewCreated reads the flags to set
 * up the toolbar menu, the create button and both lists. Each onResume checks the location
 * permission, then either loads suggestions from a location it already has or starts location
 * updates. Typed search text is debounced through a Handler before the view model runs the search.
 */
package info.obvobex.lib.pois.ui

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.R
import info.obvobex.lib.pois.ViewModelFactory
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.locationrepository.LocationCallback
import info.obvobex.locationrepository.LocationModule
import info.obvobex.locationrepository.LocationRepository
import info.obvobex.locationrepository.PlainLocation
import info.obvobex.locationrepository.toLocation
import info.obvobex.permissions.PermissionUtils

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements PoiClickListener so that both list adapters send item clicks back here, where they
 * are forwarded to the host.
 */
class SelectPoiFragment : DialogFragment(), PoiListAdapter.PoiClickListener {
    private lateinit var viewModel: SelectPoiViewModel

    /**
     * Set in onCreateView only when the hosting context implements the interface, and cleared in
     * onDestroyView. Every callback uses ?., so results are dropped silently when there is no
     * listener.
     */
    private var poiSelectedListener: PoiSelectedListener? = null

    /**
     * Debounce queue for global search; showSuggestions clears everything posted to it.
     */
    private val handler: Handler = Handler()

    /**
     * Holds only the latest query text. schedulePoiSearch overwrites textHint and reposts this
     * runnable, so only the text present when the 500 ms delay ends reaches the view model. Blank
     * text is never searched.
     */
    private val searchPoiRunnable = object : Runnable {
        var textHint: String = ""
        override fun run() {
            if (textHint.isNotBlank()) {
                this@SelectPoiFragment.viewModel.searchPoi(textHint, this@SelectPoiFragment::showSearchResult)
            }
        }
    }

    /**
     * Read from the arguments in onViewCreated and passed to every updatePois call.
     */
    private var anyPlaceOptionEnabled: Boolean = false
    /**
     * Makes sure the fragment asks for permission only once per instance. If the user denies it,
     * later onResume calls do not ask again.
     */
    private var permissionRequested: Boolean = false
    /**
     * Pending job that starts continuous location updates after a delay. It is kept so that
     * onPause and a new scheduling call can cancel it.
     */
    private var scheduledLocationUpdates: Job? = null
    private val permissionHandler = PermissionUtils(Manifest.permission.ACCESS_FINE_LOCATION)
        .requestCode(REQUEST_PERMISSIONS_CODE_LOCATION)
    /**
     * Null when the application does not implement LocationModule. All location calls then do
     * nothing through ?., and no location-based suggestions are ever loaded.
     */
    private val locationProvider: LocationRepository? by lazy {
        val context = requireContext().applicationContext
        if (context is LocationModule) context.locationRepository else null
    }
    private lateinit var searchAdapter: PoiListAdapter
    private lateinit var suggestionsAdapter: PoiListAdapter
    /**
     * Drops null fixes and fixes whose accuracy value is above LOCATION_ACCURACY. For example,
     * 80.0 refreshes the suggestions and 150.0 is ignored.
     */
    private val locationCallback: LocationCallback = object : LocationCallback {
        override fun onLocationChanged(location: PlainLocation?) {
            if (location != null && location.accuracy <= LOCATION_ACCURACY) {
                updateSuggestions(location)
            }
        }
    }


    companion object {
        /**
         * Creates the fragment, packs every option into its arguments and shows it with a fixed
         * tag. It returns the instance so the caller can keep a reference.
         */
        fun show(
            manager: FragmentManager,
            showGlobalSearch: Boolean = false,
            showSuggestionsFiltering: Boolean = false,
            showCreatePoiFAB: Boolean = false,
            showAnyPlaceOption: Boolean = false,
            customSuggestionsEmptyMessage: String? = null,
            filterPoiIds: List<Int>? = null,
            filterPoiGroupIds: List<Int>? = null
        ): SelectPoiFragment {
            if (showGlobalSearch && showSuggestionsFiltering)
                Log.e("SelectPoiFragment", "Global search and Filter cannot be enabled at the same time.")
            val fragment = SelectPoiFragment().apply {
                // putIntegerArrayList needs an ArrayList, so the lists are copied into one. A null
                // list stays null and means no filter.
                val filterPoiIds = filterPoiIds?.let { ArrayList(it) }
                val filterPoiGroupIds = filterPoiGroupIds?.let { ArrayList(it) }
                arguments = Bundle().apply {
                    putBoolean(EXTRA_GLOBAL_SEARCH_ENABLED, showGlobalSearch)
                    // For example, showGlobalSearch=true and showSuggestionsFiltering=true store
                    // false here, so only global search is enabled.
                    putBoolean(EXTRA_FILTER_SUGGESTIONS_ENABLED, showSuggestionsFiltering && !showGlobalSearch)
                    putBoolean(EXTRA_CREATE_POI_ENABLED, showCreatePoiFAB)
                    putBoolean(EXTRA_ANY_PLACE_OPTION_ENABLED, showAnyPlaceOption)
                    putString(EXTRA_CUSTOM_SUGGESTIONS_EMPTY_MESSAGE, customSuggestionsEmptyMessage)
                    putIntegerArrayList(EXTRA_FILTER_POI_IDS, filterPoiIds)
                    putIntegerArrayList(EXTRA_FILTER_POI_GROUP_IDS, filterPoiGroupIds)
                }
            }
            fragment.show(manager, "select_poi_fragment")
            return fragment
        }

        private const val EXTRA_GLOBAL_SEARCH_ENABLED = "extra_search_enabled"
        private const val EXTRA_FILTER_SUGGESTIONS_ENABLED = "extra_filter_suggestions_enabled"
        private const val EXTRA_CREATE_POI_ENABLED = "extra_create_poi_enabled"
        private const val EXTRA_ANY_PLACE_OPTION_ENABLED = "extra_any_place_option_enabled"
        private const val EXTRA_CUSTOM_SUGGESTIONS_EMPTY_MESSAGE = "extra_custom_suggestions_empty_message"
        private const val EXTRA_FILTER_POI_IDS = "extra_filter_poi_ids"
        private const val EXTRA_FILTER_POI_GROUP_IDS = "extra_filter_poi_group_ids"

        private const val REQUEST_PERMISSIONS_CODE_LOCATION = 1

        private const val LOCATION_ACCURACY = 100.0

        /**
         * Used both as the delay in scheduleLocationUpdates and as an argument to
         * requestLocationUpdates.
         */
        private const val THIRTY_SECONDS = 30 * 1000L
        private const val TWO_MINUTES = 2 * 60 * 1000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    /**
     * Shows at most one of the two menu items. Global search takes priority over filtering.
     */
    private fun prepareOptionsMenu(menu: Menu, globalSearchEnabled: Boolean, filterSuggestionsEnabled: Boolean) {
        val searchItem = menu.findItem(R.id.action_search)
        val filterItem = menu.findItem(R.id.action_filter)
        searchItem.isVisible = globalSearchEnabled
        filterItem.isVisible = globalSearchEnabled.not() && filterSuggestionsEnabled
        if (globalSearchEnabled && filterSuggestionsEnabled)
            Log.w("SelectPoiFragment", "Global search and Filter cannot be enabled at the same time. Enabling only Global search.")

        // Both action views are cast even when their item is hidden, so the menu resource must
        // give both items a SearchView action view.
        val filterSearchView = filterItem.actionView as SearchView
        val globalSearchView = searchItem.actionView as SearchView

        filterSearchView.setIconifiedByDefault(true)
        globalSearchView.setIconifiedByDefault(true)

        if (filterSuggestionsEnabled) {
            filterSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }

                // Filters the suggestion list as the user types, using the trimmed text, without a
                // delay or a minimum length.
                override fun onQueryTextChange(newText: String?): Boolean {
                    suggestionsAdapter.filter(newText?.trim())
                    return true
                }
            })
            filterSearchView.queryHint = getString(R.string.filter_hint)
        }

        if (globalSearchEnabled) {
            globalSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    val newText = newText?.trim()
                    // Needs at least 3 trimmed characters. For example, "ca" shows the suggestions
                    // again and cancels any pending search, while "caf" hides the suggestions and
                    // schedules a search.
                    if (newText != null && newText.length >= 3) {
                        hideSuggestions()
                        schedulePoiSearch(newText)
                    } else
                        showSuggestions()
                    return true
                }
            })
            globalSearchView.queryHint = getString(R.string.search_hint)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Applies the full-screen animation and makes the dialog window fill the screen.
        dialog?.window?.attributes?.windowAnimations = R.style.FullScreenDialogStyle
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val context = requireContext()
        if (context is PoiSelectedListener)
            poiSelectedListener = context
        // Fails early, because setupViewModel casts the application to PoisModule.
        if (requireContext().applicationContext !is PoisModule) {
            throw ClassCastException("Application must implement PoisModuleDaos interface.")
        }
        // Both adapters must exist before setupViewModel, because its observer writes poiGroups
        // into both of them.
        searchAdapter = PoiListAdapter(requireContext()).setItemClickListener(this)
        suggestionsAdapter = PoiListAdapter(requireContext()).setItemClickListener(this)

        setupViewModel()

        val filterPoiIds = arguments?.getIntegerArrayList(EXTRA_FILTER_POI_IDS)
        val filterPoiGroupIds = arguments?.getIntegerArrayList(EXTRA_FILTER_POI_GROUP_IDS)
        Log.d("SelectPoiFragment", "Filter Poi IDs: $filterPoiIds")
        Log.d("SelectPoiFragment", "Filter Poi Group IDs: $filterPoiGroupIds")
        // The filters are set here, before onResume starts any location-driven updatePois call.
        viewModel.setFilterByPoiIds(filterPoiIds)
        viewModel.setFilterByPoiGroupIds(filterPoiGroupIds)

        return inflater.inflate(R.layout.poislib_select_poi_fragment, container, false)
    }

    private fun setupViewModel() {
        // The ViewModelFactory needs the application, which is reached through the attached
        // activity.
        val activity = requireNotNull(this.activity) { "getViewModel has to be called after fragment is attached to activity" }
        val application = activity.application as PoisModule
        val vmFactory = ViewModelFactory(application)
        this.viewModel = ViewModelProvider(this, vmFactory).get(SelectPoiViewModel::class.java)
        // Gives the same group list to both adapters so that search results and suggestions show
        // group information the same way.
        viewModel.poiGroups.observe(viewLifecycleOwner) { list ->
            suggestionsAdapter.poiGroups = list
            searchAdapter.poiGroups = list
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { dismiss() }
        // Each flag defaults to false when no arguments were given, for example if the fragment
        // was created without show().
        val globalSearchEnabled = arguments?.getBoolean(EXTRA_GLOBAL_SEARCH_ENABLED, false) ?: false
        val filterSuggestionsEnabled = arguments?.getBoolean(EXTRA_FILTER_SUGGESTIONS_ENABLED, false) ?: false
        val createPoiEnabled = arguments?.getBoolean(EXTRA_CREATE_POI_ENABLED, false) ?: false
        anyPlaceOptionEnabled = arguments?.getBoolean(EXTRA_ANY_PLACE_OPTION_ENABLED, false) ?: false
        // The message appears only when the suggestion list comes back empty. A null argument
        // falls back to the default string.
        val customSuggestionsEmptyMessage = arguments?.getString(EXTRA_CUSTOM_SUGGESTIONS_EMPTY_MESSAGE) ?: getString(R.string.no_pois_found)
        requireView().findViewById<TextView>(R.id.txtSuggestionsError).text = customSuggestionsEmptyMessage

        // The menu is inflated only when a search feature is on, so without one the toolbar has no
        // menu items.
        if (globalSearchEnabled || filterSuggestionsEnabled) {
            requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.poislib_select_pois_menu)
            val menu = requireView().findViewById<Toolbar>(R.id.toolbar).menu
            prepareOptionsMenu(menu, globalSearchEnabled, filterSuggestionsEnabled)
        }
        if (createPoiEnabled) {
            requireView().findViewById<FloatingActionButton>(R.id.createPoiFAB).visibility = View.VISIBLE
            requireView().findViewById<FloatingActionButton>(R.id.createPoiFAB).setOnClickListener {
                // Passes the dialog so that the host can dismiss it or keep it open.
                poiSelectedListener?.onCreatePoiFABClicked(dialog)
            }
        }
        with(requireView().findViewById<RecyclerView>(R.id.searchResultsRecyclerView)) {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = searchAdapter
        }
        with(requireView().findViewById<RecyclerView>(R.id.suggestionsRecyclerView)) {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = suggestionsAdapter
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume because onPause stops all location work.
        initLocationStuff()
    }

    override fun onPause() {
        super.onPause()
        // Stops both the delayed start and any running updates, so no location callback arrives
        // while the fragment is paused.
        scheduledLocationUpdates?.cancel()
        stopLocationUpdates()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        poiSelectedListener = null
    }

    private fun stopLocationUpdates() {
        locationProvider?.removeLocationUpdates(locationCallback)
    }

    private fun initLocationStuff() {
        if (hasPermissions()) {
            // viewModel.location may be null and is passed to the provider as is. If a location
            // comes back, suggestions load at once and continuous updates start 30 s later.
            // Otherwise updates start right away, and the first accurate fix loads the
            // suggestions.
            viewModel.location.let { prevLocation ->
                val location = locationProvider?.determineLocation(prevLocation)
                if (location != null) {
                    updateSuggestions(location)
                    scheduleLocationUpdates()
                } else {
                    startLocationUpdates()
                }
            }
        } else if (!permissionRequested) {
            // Set before the request so that the onResume that follows the permission prompt does
            // not ask again.
            permissionRequested = true
            requestPermissions()
        }
    }

    private fun scheduleLocationUpdates() {
        // Tied to lifecycleScope, so the delay is cancelled when the fragment is destroyed. It is
        // also cancelled by onPause; onResume schedules it again.
        scheduledLocationUpdates?.cancel()
        // Any earlier job is cancelled first so that at most one delayed start is pending.
        scheduledLocationUpdates = lifecycleScope.launch {
            delay(THIRTY_SECONDS)
            startLocationUpdates()
        }
    }

    private fun startLocationUpdates() {
        // Fixes reach locationCallback, which applies the accuracy check before refreshing the
        // suggestions.
        locationProvider?.requestLocationUpdates(
            TWO_MINUTES,
            THIRTY_SECONDS,
            locationCallback,
            0f
        )
    }

    /**
     * Checks only ACCESS_FINE_LOCATION, the permission set up in permissionHandler.
     */
    private fun hasPermissions() = permissionHandler.granted(requireContext())

    private fun requestPermissions() {
        permissionHandler.requestPermission(
            requireActivity(),
            R.string.location_permission_rationale
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // On grant, initLocationStuff runs again and now takes the branch where permission is
        // present. A denial leaves the suggestions unloaded.
        permissionHandler.handleResults(
            requestCode = requestCode,
            grantResults = grantResults,
            block = { allGranted ->
                if (allGranted) initLocationStuff()
            }
        )
    }

    override fun dismiss() {
        // The host is told before the dialog closes.
        poiSelectedListener?.onDismissSelectPoiDialog()
        super.dismiss()
    }

    /******************************************************************************************
     * LISTENERS                                                                               *
    ******************************************************************************************/

    override fun onPoiClick(poi: Poi, poiGroup: PoiGroup?) {
        // Sends the view model's last known location along with the pick, or null if it has none.
        poiSelectedListener?.onPoiSelected(dialog, poi, poiGroup, viewModel.location?.toLocation())
    }

    /**
     * Reached from the "any place" entry, which appears only when anyPlaceOptionEnabled is passed
     * to updatePois.
     */
    override fun onAnyPlaceClick(location: PlainLocation, address: String?) {
        poiSelectedListener?.onAnyLocationSelected(dialog, location, address)
    }

    /******************************************************************************************
     * UI MANAGEMENT                                                                           *
     ******************************************************************************************/
    private fun hideSuggestions() {
        // Switches to the search panel while a query of at least 3 characters is active.
        requireView().findViewById<LinearLayout>(R.id.suggestionsLayout).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.searchLayout).visibility = View.VISIBLE
    }

    /**
     * The view model loads nearby items for this location and returns them to
     * showSuggestionsResult.
     */
    private fun updateSuggestions(location: PlainLocation) {
        // show nearby pois
        viewModel.updatePois(location, anyPlaceOptionEnabled) { showSuggestionsResult(it) }
    }

    private fun showSuggestions() {
        // Removing everything posted to the handler cancels any search that is still waiting in
        // its debounce delay.
        handler.removeCallbacksAndMessages(null)
        requireView().findViewById<LinearLayout>(R.id.suggestionsLayout).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.searchLayout).visibility = View.GONE
    }

    private fun showSuggestionsResult(list: List<Item>) {
        // Hides the loading spinner whenever a result arrives, even an empty one.
        requireView().findViewById<ProgressBar>(R.id.suggestionsProgress).visibility = View.GONE

        if (list.isNotEmpty()) {
            // Uses the adapter's filtering setter, so the suggestion filter text can apply to the
            // new data.
            suggestionsAdapter.setDataWithFilter(list)
            requireView().findViewById<TextView>(R.id.txtSuggestionsError).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.suggestionsRecyclerView).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.txtSuggestionsError).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.suggestionsRecyclerView).visibility =
                View.GONE
        }
    }


    /**
     * Debounce example: "caf" at 0 ms, then "cafe" at 300 ms. The first post is removed, and only
     * "cafe" is searched, at about 800 ms.
     */
    private fun schedulePoiSearch(input: String) {
        requireView().findViewById<ProgressBar>(R.id.searchProgress).visibility = View.VISIBLE
        searchPoiRunnable.textHint = input
        handler.removeCallbacks(searchPoiRunnable)
        handler.postDelayed(searchPoiRunnable, 500)
    }

    /**
     * Passed as a function reference to viewModel.searchPoi. An empty list shows the search error
     * text in place of the results list.
     */
    internal fun showSearchResult(list: List<Item>) {
        if (list.isNotEmpty()) {
            searchAdapter.setData(list)
            requireView().findViewById<TextView>(R.id.txtSearchResultsError).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.searchResultsRecyclerView).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.txtSearchResultsError).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.searchResultsRecyclerView).visibility =
                View.GONE
        }
        // The spinner that schedulePoiSearch turned on is hidden in both branches.
        requireView().findViewById<ProgressBar>(R.id.searchProgress).visibility = View.GONE
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Notifies the host on every dialog dismissal, including a back press or an outside tap
        // that skips dismiss().
        poiSelectedListener?.onDismissSelectPoiDialog()
    }

    /**
     * Implemented by the hosting context and picked up in onCreateView. Without it the fragment
     * works but reports nothing.
     */
    interface PoiSelectedListener {
        fun onPoiSelected(dialog: Dialog?, poi: Poi, poiGroup: PoiGroup?, location: Location?)
        fun onAnyLocationSelected(dialog: Dialog?, location: PlainLocation, address: String?)
        fun onCreatePoiFABClicked(dialog: Dialog?)

        fun onDismissSelectPoiDialog()
    }
}
