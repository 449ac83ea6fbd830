/*
 * Shows the profile of one vehicle asset. It reads an AssetModel from the launching intent, fills
 * the toolbar and header, and builds three tabs: info, trips and stops. While the activity is
 * resumed, two receivers and two bound services keep it current: fleet updates replace the asset
 * but keep its loaded status, and alert updates redraw the menu badge. A floating button opens a
 * command list, which is fetched when `commandList` is null, and commands may first ask for limit
 * values, validated against min/max, before `sendCommand`. Photos from the camera or gallery are
 * decoded at reduced size, rotated by EXIF, and uploaded through a coroutine whose result comes
 * back in `assetPhotoUploaded`.
 */
package info.obvobex.startrackwebservices

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import info.obvobex.startrackwebservices.adapters.CommandsListAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.fragments.AssetInfoFragment
import info.obvobex.startrackwebservices.fragments.StopsFragment
import info.obvobex.startrackwebservices.fragments.TripsListFragment
import info.obvobex.startrackwebservices.models.Alert
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.AssetStatus
import info.obvobex.startrackwebservices.models.Command
import info.obvobex.startrackwebservices.models.CommandParameter
import info.obvobex.startrackwebservices.models.TripPoint
import info.obvobex.startrackwebservices.models.UpdateDriverResponse
import info.obvobex.startrackwebservices.services.AlertsUpdateService
import info.obvobex.startrackwebservices.services.FSUpdateService
import info.obvobex.startrackwebservices.services.MyServiceConnection
import info.obvobex.startrackwebservices.util.DateTool
import info.obvobex.startrackwebservices.util.images.ImageHelper
import info.obvobex.startrackwebservices.util.images.ImagePropertiesException

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.min

import kotlinx.android.synthetic.main.asset_profile_layout.*
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.jetbrains.anko.alert
import org.jetbrains.anko.find
import org.jetbrains.anko.startActivityForResult
import org.json.JSONObject

/**
 * Implements InfoFragmentCallbacks so AssetInfoFragment can hand each loaded AssetStatus to
 * `onStatusLoaded`, which drives the photo loading.
 */
class AssetProfileActivity : AppCompatActivity(), AssetInfoFragment.InfoFragmentCallbacks {

    /**
     * Set in onCreate only when the "asset" extra is present; otherwise the activity finishes.
     * `updateAssets` may later replace it with a fresher copy.
     */
    lateinit var asset: AssetModel
    /**
     * Null means the commands have not been obtained yet, and `showCommandListDialog` then starts
     * a fetch instead of showing a cached list.
     */
    internal var commandList: ArrayList<Command>? = null

    /**
     * Holds the command dialog that is currently open. A new one dismisses the old one first, and
     * `showCommandListResults` fills whichever dialog is stored here.
     */
    private var commandListDialog: AlertDialog? = null
    internal var progressDialog: ProgressDialog? = null
    /**
     * Becomes true once a server photo starts loading or an upload succeeds. Nothing in this class
     * sets it back to false.
     */
    internal var hasAssetPhoto = false

    /**
     * Both photo fields are set by `createImageFile` before the camera app is launched and are
     * saved in onSaveInstanceState, so `setPicFromCamera` can still find the file if the activity
     * is recreated while the camera is in front.
     */
    private var mCurrentPhotoUri: Uri? = null
    private var mCurrentPhotoPath: String? = null
    /**
     * Each background operation owns one Job that is the parent of its coroutine scope. A
     * cancelled Job cannot start new children, so each launcher cancels the old Job and creates a
     * fresh one. onDestroy cancels all four.
     */
    private var uploadPhotoTask: CompletableJob = Job()
    private var fetchCommandsTask: CompletableJob = Job()
    private var fetchCommandParametersTask: CompletableJob = Job()
    private var sendCommandTask: CompletableJob = Job()

    /**
     * These connections keep FSUpdateService and AlertsUpdateService bound only between onResume
     * and onPause.
     */
    private val fleetStatusUpdateConnection = MyServiceConnection()
    private val alertsUpdateConnection = MyServiceConnection()
    /**
     * The broadcast only signals a change; the updated list itself is read from the application
     * object and ignored when it is null.
     */
    private val assetsUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val app = context.applicationContext as StartrackApp
            val assets = app.fsUpdateList
            if (assets != null) updateAssets(assets)
        }
    }

    /**
     * Any alerts broadcast just asks for the menu to be rebuilt; the count is recomputed in
     * onPrepareOptionsMenu.
     */
    private val alertsUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateAlerts()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Photo state is restored before the layout is set. On a fresh start both values stay
        // null.
        mCurrentPhotoUri = savedInstanceState?.getParcelable("current_photo_uri")
        mCurrentPhotoPath = savedInstanceState?.getString("current_photo_path")
        setContentView(R.layout.asset_profile_layout)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Recibiendo el asset con toda la informacion.
        val asset = intent.extras?.getParcelable<AssetModel>("asset")
        // Without an asset nothing else is initialised. `populateBasicInfo` and `initTabs` both
        // read `asset`, so they must run after it is assigned.
        if (asset != null) {
            this.asset = asset

            supportActionBar?.title = asset.description

            populateBasicInfo()
            initTabs()
        } else {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // RECEIVER_NOT_EXPORTED limits both receivers to broadcasts from inside the app. Each
        // registration and binding here is paired with an unregister or unbind in onPause.
        ContextCompat.registerReceiver(this, assetsUpdateReceiver, IntentFilter(getString(R.string.UPDATE_VIEWS)), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, alertsUpdateReceiver, IntentFilter(getString(R.string.REQUEST_ALERTS_UPDATE)), ContextCompat.RECEIVER_NOT_EXPORTED)
        bindService(Intent(this, FSUpdateService::class.java), fleetStatusUpdateConnection, Context.BIND_AUTO_CREATE)
        bindService(Intent(this, AlertsUpdateService::class.java), alertsUpdateConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onPause() {
        super.onPause()
        // Mirrors onResume one to one. Unregistering a receiver that was never registered throws,
        // so the two methods must stay balanced.
        unregisterReceiver(assetsUpdateReceiver)
        unregisterReceiver(alertsUpdateReceiver)
        unbindService(fleetStatusUpdateConnection)
        unbindService(alertsUpdateConnection)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("current_photo_uri", mCurrentPhotoUri)
        outState.putString("current_photo_path", mCurrentPhotoPath)
    }

    override fun onDestroy() {
        // Cancelling the jobs stops coroutines that run on the Main dispatcher from touching views
        // after the activity is gone.
        uploadPhotoTask.cancel()
        fetchCommandsTask.cancel()
        fetchCommandParametersTask.cancel()
        sendCommandTask.cancel()
        super.onDestroy()
    }

    // Obteniendo las alertas
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The alerts item is filled later in onPrepareOptionsMenu, which runs again whenever
        // `updateAlerts` invalidates the menu.
        menuInflater.inflate(R.menu.asset_profile_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val app = applicationContext as StartrackApp
        // When the application has no alert list yet, the menu is left as inflated.
        val alerts = app.currentAlertList ?: return true
        if (menu != null) {
            // Only alerts whose vehicleId() equals this asset's id are counted. For example, 5
            // current alerts with 2 for this vehicle show the badge "2".
            val alertsAsset = alerts.filterTo(ArrayList<Alert>()) { it.vehicleId() == asset.id }
            val item = menu.findItem(R.id.viewAlertsMenuButton)
            val view = item.actionView
            val btnAlerts = view.find<ImageButton>(R.id.btnAssetAlerts)
            val txtAlerts = view.find<TextView>(R.id.txtAssetsAlerts)
            // With no alerts for this asset, both the button and the count are hidden and no click
            // handler is set.
            if (alertsAsset.isEmpty()) {
                btnAlerts.visibility = View.GONE
                txtAlerts.visibility = View.GONE
                return true
            }
            btnAlerts.visibility = View.VISIBLE
            txtAlerts.visibility = View.VISIBLE
            txtAlerts.text = alertsAsset.size.toString()
            // Opens AlertsListActivity with the filtered alerts and the asset. A RESULT_OK return
            // triggers `updateAlerts` in onActivityResult.
            btnAlerts.setOnClickListener {
                startActivityForResult<AlertsListActivity>(
                        REQUEST_ALERTS_LIST_ACTIVITY,
                        "alerts_list" to alertsAsset,
                        "asset" to asset)
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Setting basic info only with the data of the asset.
    private fun populateBasicInfo() {
        // Also called from `updateAssets`, so every step here overwrites text and listeners
        // instead of adding to them. `asset.date` is a numeric string that is passed whole to
        // DateTool.
        val time = asset.date
        if (time != null) {
            val prettyTime = DateTool.prettyTimeOfDay(time.toLong())
            val prettyDate = DateTool.prettyDateTimeNoHour(time, this)
            supportActionBar?.subtitle = "$prettyDate ${getString(R.string.at)} $prettyTime"
            // SimpleDate for go from millis to string Date.
            val sdf = SimpleDateFormat("d MMM", Locale.getDefault())
            // Appending "000" turns seconds into the milliseconds Date expects, for example
            // "1600000000" becomes 1600000000000.
            val shortDate = sdf.format(Date((time + "000").toLong()))
            val txtTime = findViewById<TextView>(R.id.txtAssetDateAndTime)
            txtTime.text = "$prettyTime • $shortDate"
        }
        val collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        collapsingToolbar.title = asset.description

        // Enabled again on every refresh; the click always opens the command dialog.
        val fab = findViewById<FloatingActionButton>(R.id.fabAssetCommands)
        fab.isEnabled = true
        findViewById<FloatingActionButton>(R.id.fabAssetCommands).setOnClickListener {
            showCommandListDialog()
        }

        val txtState = findViewById<TextView>(R.id.txtAssetState)
        // The state line is derived from the asset by TripPoint.getReasonLabel.
        txtState.text = TripPoint.getReasonLabel(asset)
    }

    /**
     * Envía a mostrar el dialog con los comandos.
     */
    private fun showCommandListDialog() {
        // A fresh dialog view is inflated each time. The dialog is shown before any commands are
        // available, and `showCommandListResults` later hides its progress bar and fills it.
        val view = View.inflate(this, R.layout.commands_list_dialog_layout, null)
        commandListDialog?.dismiss()
        commandListDialog = AlertDialog.Builder(this)
                .setView(view)
                .show()
        // Local copy so the nullable property can be smart-cast. A cached list is shown at once
        // without a network call.
        val commands = commandList
        if (commands == null) {
            fetchCommandList()
        } else {
            showCommandListResults(commands)
        }
    }

    // respuesta de cuando el usuario saque la foto o elija la imagen desde su galeria.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes come from the companion object; results other than RESULT_OK are ignored
        // for every code.
        when (requestCode) {
            REQUEST_DRIVER_ACTIVITY -> {
                if (resultCode == Activity.RESULT_OK) {
                    // After the driver screen succeeds, the driver is cleared on the kept status
                    // and the asset is refreshed from the application's latest fleet list.
                    asset.status.setDriver(null)
                    val app = applicationContext as StartrackApp
                    updateAssets(app.fsUpdateList)
                }
            }
            REQUEST_ALERTS_LIST_ACTIVITY -> if (resultCode == Activity.RESULT_OK) {
                updateAlerts()
            }
            // The camera path needs no intent data because the file was set up in
            // `createImageFile`, while the gallery path reads the picked URI from the intent.
            REQUEST_TAKE_PHOTO, REQUEST_SELECT_PICTURE -> if (resultCode == Activity.RESULT_OK) {
                if (requestCode == REQUEST_TAKE_PHOTO) {
                    setPicFromCamera()
                } else {
                    setPicFromGallery(data)
                }
            }
        }
        // The superclass is called after handling so fragments still get their own results.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Decodes the picked image twice: first only its bounds, then a downsampled bitmap. A missing
     * intent or URI returns silently. Stream or EXIF failures end in the same "unable to select"
     * toast.
     */
    private fun setPicFromGallery(data: Intent?) {
        val uri = data?.data ?: return
        try {
            val bmOptions = BitmapFactory.Options()
            bmOptions.inJustDecodeBounds = true
            BitmapFactory.decodeStream(contentResolver.openInputStream(uri), null, bmOptions)
            val properties = ImageHelper.getImageProperties(this, uri)
            // The sample size is computed from the bounds read in the first pass and the current
            // size of the image view.
            bmOptions.inSampleSize = ImageHelper.calculateInSampleSize(bmOptions,
                    imgAsset.width, imgAsset.height)
            bmOptions.inJustDecodeBounds = false
            var bitmap = BitmapFactory.decodeStream(contentResolver.openInputStream(uri), null, bmOptions)
            // The upload receives the bitmap before any rotation, with orientation 0 and the path
            // reported by ImageHelper. Only the bitmap that is shown gets rotated.
            launchUploadAssetPhotoTask(bitmap, 0, properties.path)
            // The orientation value is used directly as degrees for postRotate, and the rotated
            // bitmap replaces the decoded one.
            if (bitmap != null && properties.orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                val matrix = Matrix()
                matrix.postRotate(properties.orientation.toFloat())
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }
            imgAsset.setImageBitmap(bitmap)
        } catch (e1: FileNotFoundException) {
            e1.printStackTrace()
            val toast = Toast.makeText(this, R.string.unable_to_select, Toast.LENGTH_LONG)
            toast.show()
        } catch (e: ImagePropertiesException) {
            e.printStackTrace()
            val toast = Toast.makeText(this, R.string.unable_to_select, Toast.LENGTH_LONG)
            toast.show()
        }
    }

    /**
     * Reads the file the camera wrote to `mCurrentPhotoPath`. It does not touch the image view
     * itself; the bitmap is shown by `assetPhotoUploaded` only after the upload succeeds.
     */
    private fun setPicFromCamera() {
        // Get the dimensions of the View
        val targetW = imgAsset.width
        val targetH = imgAsset.height
        // Get the dimensions of the bitmap
        val bmOptions = BitmapFactory.Options()
        bmOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions)

        // outWidth and outHeight hold the bounds read from the file without loading its pixels.
        val photoW = bmOptions.outWidth
        val photoH = bmOptions.outHeight

        // Determine how much to scale down the image
        val scaleFactor = min(photoW / targetW, photoH / targetH)

        // Decode the image file into a Bitmap sized to fill the View
        bmOptions.inJustDecodeBounds = false
        // The integer division rounds down. For example, a 4000x3000 photo in a 1000x500 view
        // gives min(4, 6) = 4, so the photo decodes at 1000x750, still filling the view.
        bmOptions.inSampleSize = scaleFactor

        var bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions)
        // The rotated bitmap and its orientation are uploaded together with the file path.
        val orientation = ImageHelper.getOrientation(mCurrentPhotoPath)
        if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
            val matrix = Matrix()
            matrix.postRotate(orientation.toFloat())
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        launchUploadAssetPhotoTask(bitmap, orientation, mCurrentPhotoPath)
    }

    private fun launchUploadAssetPhotoTask(bitmap: Bitmap?, orientation: Int, path: String?) {
        // Cancelling first means only the most recent photo's upload coroutine keeps running.
        uploadPhotoTask.cancel()
        uploadPhotoTask = Job()
        CoroutineScope(Dispatchers.Main + uploadPhotoTask).launch {
            // Runs on the main dispatcher. The bitmap, orientation and path are passed through
            // unchanged.
            uploadAssetPhoto(bitmap, orientation, path)
        }
    }

    /**
     * A null result counts as failure. On success the local bitmap is shown at once, and the
     * server copy is then loaded over it.
     */
    internal fun assetPhotoUploaded(result: UpdateDriverResponse?, bitmap: Bitmap?) {
        // If set picture was successful
        if (result?.result == true) {
            imgAsset.scaleType = ImageView.ScaleType.CENTER_CROP
            imgAsset.setImageBitmap(bitmap)
            val imageID = result.imageID
            if (imageID != null) {
                // Stores the returned id on the status and builds the same server URL that
                // `loadAssetPhoto` uses, with the local bitmap as placeholder so the view is not
                // blank while the server image loads.
                asset.status.setImageIDWithFormat(imageID)
                (application as StartrackApp).let { app ->
                    val imageUrl = app.api.getUrlWithAppendedPath(
                            String.format("/images/attribs/vehicle/picture_%s", imageID))
                    Picasso.get()
                            .load(imageUrl)
                            .placeholder(BitmapDrawable(resources, bitmap))
                            .into(imgAsset)
                }
                // The click handler is installed only when the server returned an image id.
                setImageClick(imageID)
            }

            hasAssetPhoto = true
        } else {
            var msg = ""
            try {
                // Any exception while parsing, such as a missing or non-JSON response, is caught,
                // and the toast then shows without the extra "Msg:" line.
                val jsonMsg = JSONObject(result?.jsonResponse)
                if (!jsonMsg.isNull("errorMsg")) {
                    msg = "\nMsg: " + jsonMsg.getString("errorMsg")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val toast = Toast.makeText(this, getString(R.string.error_setting_photo) + msg, Toast.LENGTH_LONG)
            toast.show()
        }
    }

    /**
     * Actualizando las alertas.
     */
    fun updateAlerts() {
        // Rebuilds the menu, so onPrepareOptionsMenu recounts this asset's alerts.
        invalidateOptionsMenu()
    }

    /**
     * Update with selected assets in fs.
     */
    fun updateAssets(fsUpdateList: ArrayList<AssetModel>) {
        // Only the first entry with the same id is used, and without a match nothing changes. The
        // incoming model replaces the asset, but the status object already held is kept, so
        // changes such as `setDriver(null)` and the image id carry over.
        for (asset in fsUpdateList) {
            if (asset.id == this.asset.id) {
                val status = this.asset.status
                this.asset = asset
                this.asset.setStatus(status)

                populateBasicInfo()
                break
            }
        }
    }

    private fun fetchCommandList() {
        // Cancels any earlier fetch. The launched task gets this activity so it can report back
        // through `showCommandListResults`.
        fetchCommandsTask.cancel()
        fetchCommandsTask = Job()
        CoroutineScope(Dispatchers.Main + fetchCommandsTask).launch {
            fetchCommandListTask(this@AssetProfileActivity)
        }
    }

    /**
     * Does nothing when no dialog is stored. An empty or null list shows the "no commands" text
     * instead of a list. The list is passed in rather than read from `commandList`.
     */
    internal fun showCommandListResults(commands: ArrayList<Command>?) {
        val dialog = commandListDialog
        if (dialog != null) {
            val pb = dialog.find<ProgressBar>(R.id.pb)
            pb.visibility = View.GONE

            if (commands == null || commands.isEmpty()) {
                dialog.find<TextView>(R.id.txtNoCommands).visibility = View.VISIBLE
            } else {
                val commandsList = dialog.find<ListView>(R.id.lstDialog)
                commandsList.choiceMode = ListView.CHOICE_MODE_SINGLE
                commandsList.adapter = CommandsListAdapter(this, commands)
                // Picking a command closes the list before any follow-up dialog opens.
                commandsList.onItemClickListener = AdapterView.OnItemClickListener { _, _, index, _ ->
                    val command = commands[index]
                    dialog.dismiss()

                    // The four named commands first fetch their parameters and leave the listener
                    // early; every other command goes straight to the confirmation dialog.
                    when (command.commandName) {
                        "SetSpeedLimit", "SetRpmLimit", "IgnitionOnRtc", "IgnitionOffRtc" -> {
                            fetchCommandParametersAndShowDialog(asset.id, command)
                            return@OnItemClickListener
                        }
                    }
                    showConfirmDialog(command)
                }
            }
        }
    }

    private fun fetchCommandParametersAndShowDialog(vehicleId: Long, command: Command) {
        // Replaces any parameter fetch still running. The task receives the vehicle id and the
        // chosen command.
        fetchCommandParametersTask.cancel()
        fetchCommandParametersTask = Job()
        CoroutineScope(Dispatchers.Main + fetchCommandParametersTask).launch {
            fetchCommandParametersAndShowDialogTask(vehicleId, command)
        }
    }

    /**
     * Units read "RPM" only for SetRpmLimit and "km/h" for every other command. Recognised
     * parameters fill two groups, a limit (rpm or kmph) and a duration (grace or speedExcessSecs);
     * a later parameter with the same group overwrites an earlier one.
     */
    internal fun showDialogForCommandWithLimits(command: Command, params: ArrayList<CommandParameter>?) {
        val units = if (command.commandName == "SetRpmLimit") "RPM" else "km/h"

        // Inflating layout
        val layout = View.inflate(this, R.layout.limit_params_command_layout, null)
        layout.find<TextView>(R.id.title).text = command.description
        layout.find<TextView>(R.id.txtUnits).text = units

        var exceedsParamName: String? = null
        var excessSecondsParamName: String? = null
        var exceedsValue: Long = -1
        var maxValue: Long = -1
        // -1 marks a value that no parameter supplied, and all the bounds start from it.
        var minValue = exceedsValue
        var excessSecondsValue = exceedsValue
        var maxExcessSeconds = exceedsValue
        var minExcessSeconds = exceedsValue
        if (params != null && !params.isEmpty()) {
            for (param in params) {
                // Parameters without a name are skipped; names outside the four cases are ignored.
                when (param.name ?: continue) {
                    "rpm" -> {
                        exceedsParamName = "rpm"
                        exceedsValue = param.value
                        minValue = param.minv
                        maxValue = param.maxv
                    }
                    "kmph" -> {
                        exceedsParamName = "kmph"
                        exceedsValue = param.value
                        minValue = param.minv
                        maxValue = param.maxv
                    }
                    "grace" -> {
                        excessSecondsParamName = "grace"
                        excessSecondsValue = param.value
                        minExcessSeconds = param.minv
                        maxExcessSeconds = param.maxv
                    }
                    "speedExcessSecs" -> {
                        excessSecondsParamName = "speedExcessSecs"
                        excessSecondsValue = param.value
                        minExcessSeconds = param.minv
                        maxExcessSeconds = param.maxv
                    }
                }
            }
        }
        val edtExceeds = layout.find<EditText>(R.id.edtExceeds)
        val edtExcessSeconds = layout.find<EditText>(R.id.edtExcessSeconds)
        // A field is prefilled only when a parameter supplied its value, for example "3000" for
        // rpm.
        if (exceedsValue != -1L) {
            edtExceeds.setText(exceedsValue.toString())
        }
        if (excessSecondsValue != -1L) {
            edtExcessSeconds.setText(excessSecondsValue.toString())
        }

        val dialog = AlertDialog.Builder(this).apply {
            setTitle(R.string.enter_parameters)
            setView(layout)
            // The click listener is set after show() so the dialog stays open on invalid values
            setPositiveButton(android.R.string.ok, null)
        }.create()
        dialog.show()
        // The handler is attached after show() so that invalid input leaves the dialog open. The
        // limit is checked before the seconds, so at most one toast appears per press. For
        // example, with bounds 30–200, entering 250 shows the error with the parameter name and
        // bounds.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // toLongOrNull yields null on an empty or non-numeric field, which fails validation.
            val exceeds = edtExceeds.text.toString().toLongOrNull()
            val excessSeconds = edtExcessSeconds.text.toString().toLongOrNull()
            if (exceeds == null || minValue > exceeds || maxValue < exceeds) {
                val errorMessage = String.format(getString(R.string.value_not_valid),
                        exceedsParamName, minValue, maxValue)
                val toast = Toast.makeText(this@AssetProfileActivity, errorMessage, Toast.LENGTH_LONG)
                toast.show()
            } else if (excessSeconds == null || minExcessSeconds > excessSeconds || maxExcessSeconds < excessSeconds) {
                val errorMessage = String.format(getString(R.string.value_not_valid), getString(R.string.seconds),
                        minExcessSeconds, maxExcessSeconds)
                val toast = Toast.makeText(this@AssetProfileActivity, errorMessage, Toast.LENGTH_LONG)
                toast.show()
            } else {
                dialog.dismiss()
                // The parameter names found above become the query pairs. For example, rpm 3000
                // with grace 10 gives "&rpm=3000&grace=10".
                val params = "&${exceedsParamName}=${exceeds}&${excessSecondsParamName}=${excessSeconds}"
                sendCommand(command, params)
            }
        }
    }

    internal fun showDialogForCommandWithHourInput(command: Command) {
        val layout = View.inflate(this, R.layout.hour_params_command_layout, null)
        layout.find<TextView>(R.id.title).text = command.description
        // The start-time field gets its hour-picking click behaviour before the dialog from
        // `hourInputDialog` is built and shown with Anko's alert.
        val edtStartTime = layout.find<EditText>(R.id.edtStartTime)
        edtStartTime.onClickIsPickHour()
        alert(hourInputDialog(layout, edtStartTime, command)).show()
    }

    private fun showConfirmDialog(command: Command) {
        // Shown for commands with no parameters; the dialog content comes from `confirmDialog`.
        alert(confirmDialog(command)).show()
    }

    /**
     * The parameter string defaults to empty for commands without values. A new send cancels any
     * send still in flight.
     */
    internal fun sendCommand(command: Command, params: String = "") {
        sendCommandTask.cancel()
        sendCommandTask = Job()
        CoroutineScope(Dispatchers.Main + sendCommandTask).launch {
            sendCommandAction(command, params)
        }
    }

    /**
     * Init the tabs of the Asset profile view.
     */
    private fun initTabs() {
        // A limit of 2 keeps both neighbouring pages alive, so all three tabs stay created while
        // switching.
        viewpager.adapter = AssetViewPagerAdapter(supportFragmentManager)
        viewpager.offscreenPageLimit = 2
        tabLayout.setupWithViewPager(viewpager)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    // Selecting any tab collapses the app bar so the tab content gets more room.
                    appbar.setExpanded(false)
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

        })
    }

    /**
     * This method it's a callback from asset info fragment and it's called whenever an asset status
     * is loaded no matter where it's called from.
     */
    override fun onStatusLoaded(status: AssetStatus) {
        // Each status reported by the info fragment passes through here to load the asset photo.
        populateStatusFields(status)
    }

    // Cuando es status se cargue ahi se actualizan las vistas con el.
    private fun populateStatusFields(status: AssetStatus) {
        // If image ID is not null, means that there's an asset photo.
        loadAssetPhoto(status.imageID)
    }

    /**
     * An inner class, so each page can read the activity's current `asset`. Positions 0 and 1 are
     * info and trips; with a count of 3 the else branch only covers position 2.
     */
    inner class AssetViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        override fun getItem(position: Int): Fragment {
            return when (position) {
                // FragmentPagerAdapter calls getItem only when a page is first created, so each
                // fragment receives the asset current at that moment.
                0 -> AssetInfoFragment.newInstance(asset)
                1 -> TripsListFragment.newInstance(asset)
                else -> StopsFragment.newInstance(asset)
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> getText(R.string.info)
                1 -> getText(R.string.trips)
                else -> getText(R.string.stops)
            }
        }

        override fun getCount(): Int {
            return 3
        }
    }

    // Load asset photo in the view
    private fun loadAssetPhoto(imageID: String?) {
        // A null image id leaves the view untouched. `hasAssetPhoto` is set before Picasso reports
        // any result.
        val app = application as StartrackApp
        if (imageID != null) {
            // This is the URL of the asset picture on server.
            val imageUrl = app.api.getUrlWithAppendedPath(
                    String.format("/images/attribs/vehicle/picture_%s", imageID))
            Log.d("PICTURE_URL", imageUrl)
            hasAssetPhoto = true
            // Get picture on server and locate it in the layout.
            Picasso.get()
                    .load(imageUrl)
                    .into(imgAsset, object : Callback {
                        override fun onSuccess() {
                            setImageClick(imageID)
                        }

                        override fun onError(e: Exception) {
                            setImageClick(imageID, false)
                        }
                    })
        }
    }

    private fun setImageClick(imageID: String?, success: Boolean = true) {
        // The listener comes from `imageClickListener`, built from the success flag and the image
        // id.
        imgAsset.setOnClickListener(imageClickListener(success, imageID))
    }

    // Permissions Callback
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // These codes share numbers with the activity request codes but belong to a separate
        // callback. A grant resumes the action that asked for it; a denial or a cancelled request
        // does nothing.
        when (requestCode) {
            PERMISSION_REQUEST_READ_EXTERNAL_STORAGE -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, yay!
                    selectPicture()
                }
            }
            PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, yay!
                    takePicture()
                }
            }
        }
    }

    /**
     * Start chooser activity for selecting a picture from gallery and apps.
     */
    internal fun tryToSelectPhoto() {
        // Before Jelly Bean the permission is not requested at run time, so picking goes ahead
        // directly.
        if (StartrackApp.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            selectPicture()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    PERMISSION_REQUEST_READ_EXTERNAL_STORAGE)
        } else {
            selectPicture()
        }
    }

    private fun selectPicture() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        val chooserMessage = resources.getString(R.string.add_photo_title)
        // The chooser's result returns to onActivityResult under REQUEST_SELECT_PICTURE and is
        // handled by `setPicFromGallery`.
        startActivityForResult(Intent.createChooser(intent, chooserMessage), REQUEST_SELECT_PICTURE)
    }

    /**
     * Start camera activity to take picture.
     */
    internal fun tryToTakePhoto() {
        // With no permission, the camera opens only after the grant arrives in
        // onRequestPermissionsResult.
        if (StartrackApp.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            takePicture()
        } else {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE)
        }
    }

    private fun takePicture() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // When no app can handle image capture, nothing happens and no message is shown.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            val photoFile: File
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                ex.printStackTrace()
                Toast.makeText(this, R.string.error_creating_file, Toast.LENGTH_LONG).show()
                return
            }
            // Continue only if the File was successfully created
            val photoURI = FileProvider.getUriForFile(this,
                    "info.obvobex.startrackwebservices.fileprovider", photoFile)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // The timestamp prefix plus the random digits createTempFile adds give each photo a unique
        // name.
        val imageFileName = "JPEG_" + timeStamp + "_"
        // The app-specific pictures directory on external storage; createTempFile falls back to
        // the default temp directory if this is null.
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)

        // Save the file uri and path
        mCurrentPhotoUri = Uri.fromFile(image)
        mCurrentPhotoPath = image.absolutePath
        return image
    }

    /* Static Response codes */
    companion object {
        /**
         * Activity request codes are kept distinct (1–4) so onActivityResult can tell the results
         * apart; the permission codes are matched only in onRequestPermissionsResult.
         */
        const val REQUEST_DRIVER_ACTIVITY = 1
        const val REQUEST_TAKE_PHOTO = 2
        const val REQUEST_SELECT_PICTURE = 3
        const val REQUEST_ALERTS_LIST_ACTIVITY = 4

        const val PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 1
        const val PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 2
    }
}
