/*
 * Shows the drivers list, filters it through a search view, opens a driver's detail screen and
 * assigns an asset to a driver. Drivers are fetched from the app API on the IO dispatcher, cached
 * in the app's driversList and handed to the adapter. A receiver registered in onResume and
 * unregistered in onPause refreshes the adapter from that cache. Assignment calls the API, then
 * patches the adapter and the app's fsUpdateList and asks both update services to refresh.
 * onActivityResult applies vehicle changes made on the detail screen.
 */
package info.obvobex.startrackwebservices.fragments

import android.app.Activity.RESULT_OK
import android.app.ProgressDialog
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import info.obvobex.startrackwebservices.DriverActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.adapters.DriversListAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetDriver
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.ui.SelectAssetForDriverDialogHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DriversFragment : Fragment() {
    /**
     * Kept so that a new assignment dismisses a dialog that is still showing before it opens its
     * own.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Built in onCreateView, so the search listener, the receiver and onActivityResult all need
     * onCreateView to have run first.
     */
    private lateinit var adapter: DriversListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not invoked for this
        // fragment.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.drivers_menu, menu)
        val searchMenuItem = menu.findItem(R.id.driversMenuSearch)
        val searchView = searchMenuItem.actionView as SearchView
        // Makes the search field start collapsed to its icon.
        searchView.isIconified = true

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val manager = requireContext().getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchMenuItem = menu.findItem(R.id.driversMenuSearch)
        val searchView = searchMenuItem.actionView as SearchView
        // Uses the searchable configuration of the hosting activity.
        searchView.setSearchableInfo(manager.getSearchableInfo(requireActivity().componentName))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(searchView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                // Returning false hands the submit to SearchView's default action, once the
                // keyboard is hidden.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // The callback receives the match count. For example, "smi" matching 3 drivers
                // shows the list, and 0 matches shows noDriversFound. The spinner and
                // noExistingDrivers are hidden either way.
                adapter.filter.filter(newText) {
                    requireView().findViewById<ProgressBar>(R.id.progressDrivers).visibility = GONE
                    requireView().findViewById<LinearLayout>(R.id.noExistingDrivers).visibility = GONE
                    requireView().findViewById<LinearLayout>(R.id.noDriversFound).visibility =
                        if (it > 0) GONE else VISIBLE
                    requireView().findViewById<ListView>(R.id.driversListView).visibility =
                        if (it > 0) VISIBLE else GONE
                }

                // True marks the text change as handled here.
                return true
            }
        })

        super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Each view creation builds a new adapter. The listeners below call requireContext, so
        // they only work while the fragment is attached.
        adapter =
            DriversListAdapter(requireContext(), object : DriversListAdapter.AssignDriverClickListener {
                override fun onAssignClicked(driver: AssetDriver) {
                    // The dialog passes back the asset the user picked, and that asset is assigned
                    // to this row's driver.
                    SelectAssetForDriverDialogHelper.showAssignVehicleToDriverDialog(requireContext()) { asset ->
                        changeAssetForDriver(driver.id, asset)
                    }
                }

                override fun onDriverClick(driver: AssetDriver) {
                    val intent = Intent(activity, DriverActivity::class.java).putExtra("driver", driver)
                    // Request code 1 is the one onActivityResult checks for.
                    startActivityForResult(intent, 1)
                }
            })

        return inflater.inflate(R.layout.fragment_drivers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val listView = requireView().findViewById<ListView>(R.id.driversListView)
        listView.adapter = adapter

        // True lets the loader switch between the spinner, the list and the empty message.
        loadDriversToList(true)

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        val app = requireContext().applicationContext as StartrackApp

        // Not exported, so the receiver gets no broadcasts from other apps. It must stay paired
        // with the unregister in onPause. updateDrivers then shows the cached list without
        // touching visibility.
        ContextCompat.registerReceiver(requireContext(), driversUpdateReceiver, IntentFilter(getString(R.string.REQUEST_DRIVERS_UPDATE)), ContextCompat.RECEIVER_NOT_EXPORTED)
        updateDrivers(app.driversList, false)
        super.onResume()
    }

    override fun onPause() {
        requireActivity().unregisterReceiver(driversUpdateReceiver)
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1) {
            val app = requireContext().applicationContext as StartrackApp

            // RESULT_OK with a driver_result means the driver's vehicle was removed on the detail
            // screen.
            if (resultCode == RESULT_OK && data != null) {
                val driver = data.getParcelableExtra<AssetDriver>("driver_result")

                if (driver != null) {
                    adapter.removeVehicleFromDriver(driver.id)

                    // Asks the drivers update service to refresh so the cached list matches the
                    // change.
                    app.driversUpdateService?.requestUpdate()
                }
            } else if (resultCode == 1 && data != null) {
                val driver = data.getParcelableExtra<AssetDriver>("driver_result")

                if (driver != null) {
                    adapter.addVehicleToDriver(
                        driver.id,
                        driver.vehicleId,
                        driver.vehicleDescription
                    )

                    app.driversUpdateService?.requestUpdate()
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun loadDriversToList(layoutHandling: Boolean) {
        // Tied to the view's lifecycle, so the load is cancelled if the view is destroyed before
        // the fetch returns.
        viewLifecycleOwner.lifecycleScope.launch {
            if (layoutHandling) {
                requireView().findViewById<ProgressBar>(R.id.progressDrivers).visibility = VISIBLE
                requireView().findViewById<ListView>(R.id.driversListView).visibility = GONE
            }

            // The fetch runs off the main thread and also stores the result in app.driversList,
            // which onResume and the receiver read later.
            val driverList = withContext(Dispatchers.IO) {
                val app = requireContext().applicationContext as StartrackApp
                val drivers = app.api.fetchDriverList()
                app.driversList = drivers

                drivers
            }

            if (layoutHandling) {
                requireView().findViewById<ProgressBar>(R.id.progressDrivers).visibility = GONE
            }

            // On a null or empty result, the adapter keeps whatever items it already had.
            if (driverList.isNullOrEmpty()) {
                if (layoutHandling) {
                    requireView().findViewById<LinearLayout>(R.id.noDriversFound).visibility = VISIBLE
                }
            } else {
                adapter.setItems(driverList)
                if (layoutHandling) {
                    requireView().findViewById<ListView>(R.id.driversListView).visibility = VISIBLE
                }
            }
        }
    }

    private fun changeAssetForDriver(driverId: Long, asset: AssetModel) {
        // Uses the fragment's own lifecycle scope, not the view's.
        lifecycleScope.launch {
            if (progressDialog != null) {
                progressDialog!!.dismiss()
            }

            progressDialog = ProgressDialog.show(
                requireContext(),
                null,
                getString(R.string.assigning_to_asset),
                true,
                false
            )

            // Driver the asset had before this assignment, -1 if none
            val currentDriverId = asset.driverID
            val app = requireContext().applicationContext as StartrackApp
            val assigned = withContext(Dispatchers.IO) {
                app.api.setDriver(asset.id, driverId)
            }

            if (assigned) {
                // The asset's previous driver is read before the API call. For example, if an
                // asset held by driver 7 is given to driver 12, the adapter clears driver 7's
                // vehicle and then gives it to driver 12.
                if (currentDriverId != -1L) {
                    adapter.removeVehicleFromDriver(currentDriverId)
                }

                adapter.addVehicleToDriver(driverId, asset.id, asset.description)

                // Updates the cached entry for this asset so it reflects the new driver before the
                // next refresh. If the asset is not in the cache, nothing changes.
                val updateAsset = app.fsUpdateList.find { it.id == asset.id }
                updateAsset?.driverID = driverId

                app.driversUpdateService?.requestUpdate()
                app.fsUpdateService?.requestUpdate()
            } else {
                val couldNotAssignToast =
                    Toast.makeText(requireActivity(), R.string.could_not_assign_asset, Toast.LENGTH_LONG)
                couldNotAssignToast.show()
            }

            // Runs after both success and failure, so the blocking dialog always closes.
            progressDialog?.dismiss()
        }
    }

    private val driversUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val app = requireContext().applicationContext as StartrackApp
            // Reads only the cached list and does no fetch. Visibility handling is turned on only
            // when that list is empty.
            updateDrivers(app.driversList, app.driversList.isEmpty())
        }
    }

    /**
     * A null result leaves the adapter untouched. With layoutHandling false, only the items change
     * and no views are shown or hidden.
     */
    private fun updateDrivers(result: List<AssetDriver>?, layoutHandling: Boolean) {
        if (layoutHandling) {
            requireView().findViewById<ProgressBar>(R.id.progressDrivers).visibility = GONE
        }

        if (result != null) {
            adapter.setItems(result)
            if (layoutHandling) {
                requireView().findViewById<ListView>(R.id.driversListView).visibility = VISIBLE
            }
        } else {
            if (layoutHandling) {
                requireView().findViewById<LinearLayout>(R.id.noDriversFound).visibility =
                    VISIBLE
            }
        }
    }
}
