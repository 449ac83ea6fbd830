/*
 * Shows an asset's status in a profile tab and lets the user change its status, driver, meters and
 * insurance date, and send it commands. The asset arrives as a fragment argument, and its status
 * object is the shared state: every populate method writes the values it shows back into it. All
 * work runs as coroutines on a main-thread scope that is rebuilt in onViewCreated and cancelled in
 * onDestroyView. Several actions hand the fragment to separate helper objects and functions, which
 * call back into its internal members. Status and command history are fetched each time the view
 * is created.
 */
package info.obvobex.startrackwebservices.fragments

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

import info.obvobex.startrackwebservices.AssetProfileActivity
import info.obvobex.startrackwebservices.DriverActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.adapters.CommandsListAdapter
import info.obvobex.startrackwebservices.adapters.DriverChoiceAdapter
import info.obvobex.startrackwebservices.adapters.StatusListAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.assetprofile.fetchAssetStatusRequest
import info.obvobex.startrackwebservices.assetprofile.fetchCommandHistoryRequest
import info.obvobex.startrackwebservices.commands.CommandListActivity
import info.obvobex.startrackwebservices.interfaces.DrawableMapOverlay
import info.obvobex.startrackwebservices.interfaces.ReadyToDrawCallback
import info.obvobex.startrackwebservices.models.AssetDriver
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.AssetStatus
import info.obvobex.startrackwebservices.models.Command
import info.obvobex.startrackwebservices.models.CommandHistoryItem
import info.obvobex.startrackwebservices.models.PlaceModel
import info.obvobex.startrackwebservices.models.VehicleStatus
import info.obvobex.startrackwebservices.overlays.PlaceOverlay

import java.io.IOException
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedList
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_info_assetprofile.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.alert

/**
 * The Info tab of an asset's profile: its status, driver, meters, insurance date, nearest place and last
 * commands, each one editable from here.
 */
class AssetInfoFragment : Fragment(), ReadyToDrawCallback {

    /**
     * Told each time the asset's status is loaded (the profile shows its photo from it).
     */
    interface InfoFragmentCallbacks {
        fun onStatusLoaded(status: AssetStatus)
    }

    /**
     * Read from the arguments in onCreate. Its status is replaced by each fresh load and edited by
     * the populate methods, so it tracks what the tab shows.
     */
    lateinit var asset: AssetModel
    /**
     * Set only when the host context implements InfoFragmentCallbacks; otherwise status loads skip
     * the notice.
     */
    internal var listener: InfoFragmentCallbacks? = null
    /**
     * Shown while the insurance date is saved; onDestroyView dismisses it if it is still open.
     */
    internal var progressDialog: ProgressDialog? = null

    /**
     * Holds first the waiting dialog and then the drivers list; each is dismissed before the next
     * is stored, so at most one is tracked.
     */
    internal var driversDialog: AlertDialog? = null
    internal var driversList: LinkedList<AssetDriver>? = null
    internal var maintenanceStatusesList: ArrayList<VehicleStatus>? = null
    internal var commandList: ArrayList<Command>? = null

    /**
     * The place the asset is in, and its outline once loaded; this tab holds no map to draw it on.
     */
    internal var placeModel: PlaceModel? = null
    internal var overlay: PlaceOverlay? = null

    /**
     * Progress for meter updates, used as a pair: showUpdateDialog replaces it and
     * hideUpdateDialog clears it.
     */
    private var meterDialog: ProgressDialog? = null

    /**
     * Parent of every task of this tab, cancelled with the view.
     */
    private var tasks = Job()
    /**
     * Uses the main dispatcher so launched code may touch views directly; both fields are replaced
     * for each new view.
     */
    private var scope = CoroutineScope(Dispatchers.Main + tasks)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only fragments built by newInstance carry this argument; without it the !! throws.
        asset = requireArguments().getParcelable<AssetModel>(ARG_ASSET)!!
        // A reference point id of 0 or less means no place, which leaves placeModel null.
        if (asset.refPointId > 0) {
            placeModel = PlaceModel(asset.refPointId, asset.placeName)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // as? yields null instead of throwing when the host does not implement the callbacks.
        listener = context as? InfoFragmentCallbacks
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_info_assetprofile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A cancelled Job cancels any child launched in it at once, so the Job cancelled by the
        // previous onDestroyView cannot be reused.
        tasks = Job()
        scope = CoroutineScope(Dispatchers.Main + tasks)

        // A null or blank place name shows the no-place text.
        txtPlaceName.text = asset.placeName?.takeIf { it.isNotBlank() } ?: getString(R.string.no_place_assetprofile)
        // The status the asset came with is shown at once, before the fresh load replaces it.
        populateAssetStatus(asset.status)

        txtVehicleStatus.setOnClickListener { scope.launch { AssetInfoFragmentLoadStates(this@AssetInfoFragment)() } }
        btnDriverMenu.setOnClickListener(AssetInfoFragmentDriverMenuClick(this))
        txtDriverName.setOnClickListener { openDriver() }
        // The keys "odo" and "horo" choose the meter everywhere below: dialog title, progress text
        // and error text. Anything other than "odo" counts as the hour meter.
        txtOdometer.setOnClickListener { showMeterDialog("odo") }
        txtHourmeter.setOnClickListener { showMeterDialog("horo") }
        txtInsuranceExpiration.setOnClickListener { showInsuranceDatePicker() }
        btnAllCommands.setOnClickListener {
            startActivity(CommandListActivity.intent(requireContext(), asset.id, asset.description ?: ""))
        }

        // Both loads start together on the main scope, and each updates its own part of the screen
        // when it is done.
        loadStatus()
        loadCommandHistory()
    }

    override fun onDestroyView() {
        // Cancelled first so that no running load writes to views after they are gone.
        tasks.cancel()
        progressDialog?.dismiss()
        driversDialog?.dismiss()
        super.onDestroyView()
    }

    // ---- Status ----

    private fun loadStatus() {
        scope.launch {
            // Only an IOException is turned into a retry prompt; other failures are not caught
            // here.
            val status = try {
                loadAssetStatus()
            } catch (e: IOException) {
                null
            }
            if (status != null) {
                // The status is stored on the asset before the listener and the views see it, so
                // later edits start from it.
                asset.status = status
                listener?.onStatusLoaded(status)
                populateAssetStatus(status)
            } else {
                showRetrySnackbar()
            }
        }
    }

    /**
     * The status as the server gives it now; null when it could not be loaded.
     */
    internal suspend fun fetchAssetStatusResult(): AssetStatus? = try {
        fetchAssetStatusRequest(this)
    } catch (e: IOException) {
        null
    }

    internal fun populateAssetStatus(status: AssetStatus) {
        // A null status name leaves the shown text unchanged; the other fields are always
        // rewritten, each with its own rule for missing values.
        status.statusName?.let { populateStatus(it) }
        populateDriver(status.driver)
        populateMeters(status.virtualOdometer, status.virtualHourmeter)
        populateInsurancePolicy(status.insuranceExpiration)
        txtTrackerState.setText(if (status.isConnected) R.string.tracker_connected_assetprofile
                                else R.string.tracker_disconnected_assetprofile)
    }

    internal fun showRetrySnackbar() {
        // After the view is destroyed there is nothing to anchor the snackbar to, so nothing is
        // shown.
        val root = view ?: return
        // Stays up until retry is tapped. Retry reruns the whole load and can show a new snackbar
        // if it fails again.
        Snackbar.make(root, R.string.status_not_loaded_assetprofile, Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.retry_assetprofile) { loadStatus() }
            .show()
    }

    internal fun populateStatus(statusName: String) {
        txtVehicleStatus.text = statusName
    }

    // ---- Vehicle status ----

    internal fun showChangeStatusList(list: ArrayList<VehicleStatus>) {
        val listView = ListView(requireContext())
        val adapter = StatusListAdapter(requireContext(), list, asset)
        listView.adapter = adapter
        // Each tap runs the change in its own coroutine; the list refreshes only after
        // applyStatusChange returns.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, row, position, _ ->
            scope.launch {
                applyStatusChange(row, list[position])
                // The check moves to the status the vehicle has now.
                adapter.notifyDataSetChanged()
            }
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.change_status_assetprofile)
            .setView(listView)
            .setNegativeButton(R.string.close_assetprofile, null)
            .show()
    }

    // ---- Driver ----

    internal fun populateDriver(driver: AssetDriver?) {
        txtDriverName.text = driver?.name ?: getString(R.string.no_driver_assetprofile)
    }

    private fun openDriver() {
        // Without a current driver the name tap does nothing.
        val driver = asset.status.driver ?: return
        // Started from the activity, so the result goes to the activity's onActivityResult under
        // REQUEST_DRIVER_ACTIVITY, not to this fragment.
        requireActivity().startActivityForResult(
            android.content.Intent(requireContext(), DriverActivity::class.java).putExtra("driver", driver),
            AssetProfileActivity.REQUEST_DRIVER_ACTIVITY)
    }

    /**
     * Shows a waiting dialog and loads the drivers to choose from.
     */
    internal fun showDriversDialog() {
        // Any earlier drivers dialog is closed first so that only one is open.
        driversDialog?.dismiss()
        driversDialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.change_driver_assetprofile)
            .setView(ProgressBar(requireContext()))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        scope.launch { AssetInfoFragmentLoadDrivers(this@AssetInfoFragment)() }
    }

    internal fun loadDriversResult(): LinkedList<AssetDriver>? = loadDrivers(this)

    internal fun showChangeDriverDialogList(list: LinkedList<AssetDriver>) {
        // Closes the waiting dialog before the list replaces it.
        driversDialog?.dismiss()
        val listView = ListView(requireContext())
        // Built with create() rather than show(), so the dialog exists to hand to the item
        // listener before it opens.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.change_driver_assetprofile)
            .setView(listView)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        listView.adapter = DriverChoiceAdapter(requireActivity(), list.toTypedArray())
        listView.onItemClickListener = DriverItemClickListener(dialog, this, list)
        driversDialog = dialog
        dialog.show()
    }

    internal fun changeDriver(driver: AssetDriver) {
        scope.launch { applyDriverChange(driver) }
    }

    internal fun removeDriver() {
        scope.launch { AssetInfoFragmentRemoveDriver(this@AssetInfoFragment)() }
    }

    // ---- Meters ----

    /**
     * Shows the meters that are known: the odometer in km, the hour meter from seconds to hours. A 0 leaves
     * the shown value as it is.
     */
    internal fun populateMeters(odometer: Double, hourmeterSeconds: Double = 0.0) {
        // Values of 0 or less are skipped, so a meter without a value keeps its old text. Hour
        // meter seconds are divided by 3600, so 9000 seconds shows as 2.5 hours.
        if (odometer > 0) {
            asset.status.virtualOdometer = odometer
            txtOdometer.text = getString(R.string.km_value_assetprofile, odometer)
        }
        if (hourmeterSeconds > 0) {
            asset.status.virtualHourmeter = hourmeterSeconds
            txtHourmeter.text = getString(R.string.hours_value_assetprofile, hourmeterSeconds / 3600)
        }
    }

    private fun showMeterDialog(whichMeter: String) {
        val input = EditText(requireContext())
        // Allows decimal numbers but no sign.
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(if (whichMeter == "odo") R.string.odometer_assetprofile else R.string.hourmeter_assetprofile)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val value = input.text.toString().trim().toDoubleOrNull()
                // Text that does not parse after trimming, such as an empty field, shows the
                // meter's error snackbar and sends nothing.
                if (value == null) {
                    showErrorSnackbar(whichMeter)
                } else {
                    scope.launch { updateMeterCoroutine(whichMeter, value) }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener(MeterAlertShowListener(dialog))
        input.addTextChangedListener(MeterTextWatcher(dialog))
        dialog.show()
    }

    internal fun showUpdateDialog(whichMeter: String) {
        meterDialog?.dismiss()
        // Indeterminate and not cancelable, so it stays up until hideUpdateDialog.
        meterDialog = ProgressDialog.show(requireContext(), null, getString(
            if (whichMeter == "odo") R.string.updating_odometer_assetprofile else R.string.updating_hourmeter_assetprofile),
            true, false)
    }

    internal fun hideUpdateDialog() {
        meterDialog?.dismiss()
        meterDialog = null
    }

    internal fun showErrorSnackbar(whichMeter: String) {
        val root = view ?: return
        Snackbar.make(root, if (whichMeter == "odo") R.string.odometer_not_updated_assetprofile
                            else R.string.hourmeter_not_updated_assetprofile, Snackbar.LENGTH_LONG).show()
    }

    // ---- Insurance ----

    internal fun populateInsurancePolicy(timeInMillis: Long) {
        // -1 is the no-date marker; any other value is formatted as a medium date in the device
        // locale.
        txtInsuranceExpiration.text = if (timeInMillis == -1L) getString(R.string.no_insurance_date_assetprofile)
                                      else DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(timeInMillis))
        // Kept on the asset so the picker opens on this date next time.
        asset.status.insuranceExpiration = timeInMillis
    }

    private fun showInsuranceDatePicker() {
        val day = Calendar.getInstance()
        // With no date set, the picker starts on today.
        if (asset.status.insuranceExpiration != -1L) day.timeInMillis = asset.status.insuranceExpiration
        DatePickerDialog(requireContext(), { _, year, month, dayOfMonth ->
            val chosen = Calendar.getInstance()
            // Sets midnight local time of the picked day. The picker's month is 0-based like
            // Calendar's, so it is passed through unchanged.
            chosen.set(year, month, dayOfMonth, 0, 0, 0)
            chosen.set(Calendar.MILLISECOND, 0)
            progressDialog?.dismiss()
            progressDialog = ProgressDialog.show(requireContext(), null,
                getString(R.string.updating_insurance_assetprofile), true, false)
            scope.launch { applyInsuranceExpirationDate(chosen.timeInMillis) }
        }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show()
    }

    // ---- Commands ----

    private fun loadCommandHistory() {
        scope.launch {
            // The request runs on the IO dispatcher, and the rows are built back on the main
            // thread.
            val history = withContext(Dispatchers.IO) { fetchCommandHistoryRequest(this@AssetInfoFragment, asset.id) }
            showCommandHistoryResults(history)
        }
    }

    /**
     * The last commands sent to the asset, newest first, with their state.
     */
    internal fun showCommandHistoryResults(history: ArrayList<CommandHistoryItem>) {
        // No context means the fragment is detached, so nothing is drawn.
        val context = context ?: return
        // Old rows are removed first so that repeated loads do not pile up.
        lytLastCommands.removeAllViews()
        txtNoCommandsHistory.visibility = if (history.isEmpty()) View.VISIBLE else View.GONE
        for (item in history) {
            val row = layoutInflater.inflate(R.layout.command_history_item_assetprofile, lytLastCommands, false)
            row.findViewById<TextView>(R.id.txtCommandDescription).text = item.description
            row.findViewById<TextView>(R.id.txtCommandState).apply {
                text = CommandHistoryItem.claimedMeaning(context, item.claimed)
                setTextColor(CommandHistoryItem.claimedColor(context, item.claimed))
            }
            // Queued time comes in seconds and Date needs milliseconds, so 1,700,000,000 becomes
            // 1,700,000,000,000.
            row.findViewById<TextView>(R.id.txtCommandDate).text =
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
                    .format(Date(item.queuedTimeSeconds * 1000))
            lytLastCommands.addView(row)
        }
    }

    /**
     * The asset's commands to choose one, which is sent once confirmed.
     */
    internal fun showCommandListResults(commands: ArrayList<Command>) {
        // An empty command list shows a toast instead of an empty dialog.
        if (commands.isEmpty()) {
            Toast.makeText(requireContext(), R.string.no_commands_assetprofile, Toast.LENGTH_LONG).show()
            return
        }
        val listView = ListView(requireContext())
        listView.adapter = CommandsListAdapter(requireContext(), commands)
        // The dialog is shown before the listener is set, so the listener can dismiss it on a
        // pick.
        val dialog = AlertDialog.Builder(requireContext()).setView(listView).show()
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            dialog.dismiss()
            requireContext().alert(ConfirmDialogAction(this, commands[position])).show()
        }
    }

    internal fun sendCommand(command: Command, params: String? = null) {
        scope.launch { sendCommandCoroutine(command, params) }
    }

    /**
     * The server's answer; null when the command was not sent.
     */
    internal fun sendCommandResult(command: Command, params: String?): String? = try {
        (requireContext().applicationContext as StartrackApp).api.sendCommand(asset.id, command, params ?: "")
    } catch (e: IOException) {
        // Only an IOException becomes null. The call runs on whatever thread invokes this method,
        // and a null params is sent as an empty string.
        null
    }

    override fun onOverlayReady(overlay: DrawableMapOverlay?) {
        // No map here: the outline is kept for whoever shows it.
    }

    companion object {
        private const val ARG_ASSET = "asset"

        /**
         * The asset travels as a Parcelable argument, which onCreate requires.
         */
        fun newInstance(asset: AssetModel): AssetInfoFragment = AssetInfoFragment().apply {
            arguments = Bundle().apply { putParcelable(ARG_ASSET, asset) }
        }
    }
}
