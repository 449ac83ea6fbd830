/*
 * Shows and edits one driver passed in the intent, and lets the user change or remove that
 * driver's vehicle and browse the latest trips. onCreate wires the buttons and fills three
 * sections: the form and photo from the in-memory driver, the vehicle line with a live status, and
 * a trip preview. Each server action runs in lifecycleScope on the IO dispatcher behind a modal
 * progress dialog. It then copies the accepted values into the driver object, calls requestUpdate
 * on one of the app's update services, and for vehicle changes also sets the activity result. The
 * license expiration is kept as local-midnight millis and converted to and from the server's
 * UTC-day epoch seconds only when loading and saving.
 */
package info.obvobex.startrackwebservices

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope

import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator
import com.squareup.picasso.Picasso

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetDriver
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.TripInformation
import info.obvobex.startrackwebservices.ui.SelectAssetForDriverDialogHelper

import java.text.DateFormat
import java.util.Calendar
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.startActivity
import org.json.JSONObject

/**
 * True only when every permission in the array is granted; an empty array gives true. Once one
 * check fails, the && short-circuits, so the remaining permissions are not queried and the result
 * stays false.
 */
fun Array<String>.hasPermissions(context: Context):Boolean{
    var start = true
    forEach { permission ->
        start = start && ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
    return start
}

/**
 * A driver's profile, opened with the extra "driver": the driver's data and photo, the vehicle and the last
 * trips. The result carries "driver_result": RESULT_OK when the vehicle was removed,
 * [RESULT_VEHICLE_CHANGED] when another one was given.
 */
class DriverActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any view code runs, then changed in place as saves, uploads and
     * vehicle changes succeed. It is the object returned in the "driver_result" extra and passed
     * on to the trip screens.
     */
    lateinit var driver: AssetDriver

    /**
     * At most one dialog at a time: showProgress dismisses the previous one before opening the
     * next, and each coroutine dismisses it after its call returns.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * The license expiration as local midnight of its day; null when not set.
     */
    private var expirationMillis: Long? = null

    /**
     * Cast on each access; the activity expects to run under StartrackApp.
     */
    private val app: StartrackApp
        get() = application as StartrackApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a driver there is nothing to show, so the activity closes before inflating the
        // layout. The return keeps the lateinit driver from ever being read unset.
        val driver = intent.getParcelableExtra<AssetDriver>("driver")
        if (driver == null) {
            finish()
            return
        }
        this.driver = driver
        setContentView(R.layout.activity_driver)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Tapping the photo starts the permission check and then the image picker. Tapping the
        // date opens the date picker rather than allowing free text.
        findViewById<ImageView>(R.id.imgDriverPhoto).setOnClickListener { tryToSelectPhoto() }
        findViewById<TextView>(R.id.txtLicenseExpiration).setOnClickListener { chooseExpiration() }
        findViewById<Button>(R.id.btnSaveDriver).setOnClickListener { saveDriver() }
        findViewById<Button>(R.id.btnChangeVehicle).setOnClickListener {
            // The dialog helper calls back with the chosen asset, and changeVehicle then makes the
            // server call.
            SelectAssetForDriverDialogHelper.showAssignVehicleToDriverDialog(this) { vehicle ->
                changeVehicle(vehicle)
            }
        }
        findViewById<Button>(R.id.btnRemoveVehicle).setOnClickListener { removeVehicle() }

        // Must follow setContentView, because all three methods look up views. loadTrips and
        // populateVehicle start their own coroutines, so onCreate does not wait on the network.
        populateDriver()
        populateVehicle()
        loadTrips()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Dismisses a dialog left open by a coroutine that lifecycleScope cancels on destroy, so it
     * does not outlive the window it belongs to.
     */
    override fun onDestroy() {
        progressDialog?.dismiss()
        super.onDestroy()
    }

    private fun populateDriver() {
        supportActionBar?.title = driver.name
        findViewById<EditText>(R.id.edtFirstName).setText(driver.firstName)
        findViewById<EditText>(R.id.edtLastName).setText(driver.lastName)
        findViewById<EditText>(R.id.edtMobile).setText(driver.mobileNumber)
        findViewById<EditText>(R.id.edtLicense).setText(driver.license)
        // The server's epoch seconds become local midnight of the same calendar day, which is the
        // form the date picker and the date formatter expect.
        expirationMillis = driver.licenseExpirationEpoch?.let { localDayMillis(it) }
        showExpiration()
        showPhoto()
    }

    private fun showExpiration() {
        val expiration = expirationMillis
        // Formatted in the default locale and time zone; because the value is local midnight, the
        // day shown is the day that was stored.
        findViewById<TextView>(R.id.txtLicenseExpiration).text =
            if (expiration == null) getString(R.string.driver_profile_no_expiration)
            else DateFormat.getDateInstance(DateFormat.MEDIUM).format(expiration)
    }

    /**
     * The photo from the server, the initials until it loads or when there is none.
     */
    private fun showPhoto() {
        val imgDriver = findViewById<ImageView>(R.id.imgDriverPhoto)
        // Takes the first character of each non-blank name part, uppercased. For example, "ana"
        // and " lopez" give "AL", and a blank last name gives just "A".
        val initials = listOf(driver.firstName, driver.lastName)
            .filter { it.isNotBlank() }
            .joinToString("") { it.trim().take(1).uppercase() }
        // The circle is sized from the view's layout params, and its colour comes from the full
        // name, so the same name always gets the same colour.
        val placeHolder = TextDrawable.builder().beginConfig()
            .width(imgDriver.layoutParams.width).height(imgDriver.layoutParams.height).bold().fontSize(60).endConfig()
            .buildRound(initials, ColorGenerator.MATERIAL.getColor(driver.name))
        val pictureId = driver.pictureId
        if (pictureId.isNullOrEmpty()) {
            imgDriver.setImageDrawable(placeHolder)
        } else {
            // Picasso shows the initials while the server image loads. The false flag is passed to
            // driverImageUrl as is.
            Picasso.get().load(app.api.driverImageUrl(pictureId, false)).placeholder(placeHolder).into(imgDriver)
        }
    }

    private fun chooseExpiration() {
        // The picker opens on the stored expiration, or on today when none is set.
        val calendar = Calendar.getInstance()
        expirationMillis?.let { calendar.timeInMillis = it }
        DatePickerDialog(this, { _, year, month, day ->
            expirationMillis = Calendar.getInstance().apply {
                // Without clear(), the current hour, minute and millisecond would stay in the
                // calendar. The picked day then would not be local midnight, and utcDaySeconds and
                // the display would be built from a mid-day instant.
                clear()
                set(year, month, day)
            }.timeInMillis
            showExpiration()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun saveDriver() {
        val edtFirstName = findViewById<EditText>(R.id.edtFirstName)
        val edtLastName = findViewById<EditText>(R.id.edtLastName)
        // All fields are trimmed, so whitespace-only input counts as empty. Mobile and license may
        // be empty; only the two names are enforced.
        val firstName = edtFirstName.text.toString().trim()
        val lastName = edtLastName.text.toString().trim()
        val mobile = findViewById<EditText>(R.id.edtMobile).text.toString().trim()
        val license = findViewById<EditText>(R.id.edtLicense).text.toString().trim()
        // Only the first missing name gets the error mark, because the method returns on the first
        // failure.
        if (firstName.isEmpty()) {
            edtFirstName.error = getString(R.string.required_field)
            return
        }
        if (lastName.isEmpty()) {
            edtLastName.error = getString(R.string.required_field)
            return
        }
        // The update always sends an expiration date.
        val expiration = expirationMillis
        if (expiration == null) {
            Toast.makeText(this, R.string.driver_profile_choose_expiration, Toast.LENGTH_LONG).show()
            return
        }
        // The coroutine belongs to lifecycleScope, so if the activity is destroyed during the
        // request, the code after withContext does not run.
        lifecycleScope.launch {
            showProgress(R.string.driver_profile_saving)
            val response = withContext(Dispatchers.IO) {
                updateDriverResult(expiration, app, driver.id, firstName, lastName, mobile, license)
            }
            progressDialog?.dismiss()
            // result is compared with true, so a null result counts as a failure, the same as
            // false.
            if (response.result == true) {
                driver.firstName = firstName
                driver.lastName = lastName
                driver.mobileNumber = mobile
                driver.license = license
                // Converted back to UTC-day seconds so that a later populateDriver would read it
                // the same way as a value loaded from the server.
                driver.licenseExpirationEpoch = utcDaySeconds(expiration)
                supportActionBar?.title = driver.name
                // A profile edit never calls setResult; only vehicle changes set the returned
                // result.
                app.driversUpdateService?.requestUpdate()
                Toast.makeText(this@DriverActivity, R.string.driver_profile_saved, Toast.LENGTH_SHORT).show()
            } else {
                showError(R.string.driver_profile_save_failed, response.jsonResponse)
            }
        }
    }

    private fun tryToSelectPhoto() {
        // Android 13 (TIRAMISU) and later use READ_MEDIA_IMAGES; earlier versions use
        // READ_EXTERNAL_STORAGE, as chosen by photoPermissions.
        val permissions = photoPermissions()
        if (permissions.hasPermissions(this)) {
            selectPicture()
        } else {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_PHOTO)
        }
    }

    private fun photoPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults means the request was interrupted. A denial is ignored without a
        // message, and the picker opens only when every permission was granted.
        if (requestCode == PERMISSION_REQUEST_PHOTO && grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            selectPicture()
        }
    }

    private fun selectPicture() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        startActivityForResult(Intent.createChooser(intent, getString(R.string.driver_profile_change_photo)),
            REQUEST_SELECT_PICTURE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick, a different request code or a missing URI does nothing.
        if (requestCode == REQUEST_SELECT_PICTURE && resultCode == Activity.RESULT_OK && uri != null) {
            uploadPhoto(uri)
        }
    }

    private fun uploadPhoto(uri: Uri) {
        lifecycleScope.launch {
            showProgress(R.string.driver_profile_uploading_photo)
            val response = withContext(Dispatchers.IO) {
                launchUploadDriverPhotoResult(app, uri)
            }
            progressDialog?.dismiss()
            if (response != null && response.result == true) {
                // The server's new picture id replaces the old one only when the response has one;
                // showPhoto then reloads from the server URL.
                response.imageID?.let { driver.pictureId = it }
                showPhoto()
                app.driversUpdateService?.requestUpdate()
            } else {
                showError(R.string.driver_profile_photo_failed, response?.jsonResponse)
            }
        }
    }

    /**
     * The vehicle the driver drives and its status.
     */
    private fun populateVehicle() {
        val vehicleId = driver.vehicleId
        val txtStatus = findViewById<TextView>(R.id.txtVehicleStatus)
        // Cleared first so that a status from the previous vehicle is not shown while the new one
        // loads, or after the vehicle is removed.
        txtStatus.text = ""
        findViewById<TextView>(R.id.txtVehicle).text = if (vehicleId != null) driver.vehicleDescription
        else getString(R.string.available)
        // Remove is shown only when there is a vehicle, which matches the early return in
        // removeVehicle.
        findViewById<Button>(R.id.btnRemoveVehicle).visibility = if (vehicleId != null) View.VISIBLE else View.GONE
        if (vehicleId == null) {
            return
        }
        lifecycleScope.launch {
            // A failed status call is logged and treated like no status, so the status line stays
            // empty.
            val status = try {
                withContext(Dispatchers.IO) { fetchAssetStatusResult(vehicleId) }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            // Shown only while the driver still drives that vehicle.
            if (status != null && driver.vehicleId == vehicleId) {
                txtStatus.text = status.statusName
            }
        }
    }

    private fun changeVehicle(vehicle: AssetModel) {
        lifecycleScope.launch {
            showProgress(R.string.assigning_to_asset)
            val assigned = withContext(Dispatchers.IO) {
                changeAssetForDriverResult(app, vehicle, driver.id)
            }
            progressDialog?.dismiss()
            if (assigned) {
                driver.vehicleId = vehicle.id
                driver.vehicleDescription = vehicle.description
                // setResult keeps only the last call, so if the vehicle is changed and then
                // removed in the same visit, the caller sees RESULT_OK from the removal.
                setResult(RESULT_VEHICLE_CHANGED, Intent().putExtra("driver_result", driver))
                populateVehicle()
                app.fsUpdateService?.requestUpdate()
            } else {
                Toast.makeText(this@DriverActivity, R.string.could_not_assign_asset, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun removeVehicle() {
        // With no vehicle there is nothing to reset. The button is hidden in that state anyway.
        val vehicleId = driver.vehicleId ?: return
        lifecycleScope.launch {
            showProgress(R.string.driver_profile_removing_vehicle)
            val removed = withContext(Dispatchers.IO) {
                removeDriverResult(app, vehicleId)
            }
            progressDialog?.dismiss()
            if (removed) {
                driver.vehicleId = null
                driver.vehicleDescription = null
                // The vehicle is reset by its own asset id through removeDriverResult; the driver
                // id is not sent.
                setResult(Activity.RESULT_OK, Intent().putExtra("driver_result", driver))
                populateVehicle()
                app.fsUpdateService?.requestUpdate()
            } else {
                Toast.makeText(this@DriverActivity, R.string.driver_profile_remove_vehicle_failed, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun loadTrips() {
        val progress = findViewById<ProgressBar>(R.id.progressTrips)
        // The spinner is shown before the request and hidden after it on both success and failure.
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            val trips = try {
                withContext(Dispatchers.IO) { tripsByDriverResult(driver.id) }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            // A failed load reaches showTrips as null and looks the same as a driver with no
            // trips.
            progress.visibility = View.GONE
            showTrips(trips)
        }
    }

    /**
     * The first trips; "view all" opens the trips by day when there are more.
     */
    private fun showTrips(trips: List<TripInformation>?) {
        // The "no trips" text appears when the list is null or empty.
        findViewById<TextView>(R.id.txtNoTrips).visibility = if (trips.isNullOrEmpty()) View.VISIBLE else View.GONE
        val btnViewAll = findViewById<Button>(R.id.btnViewAllTrips)
        // "View all" appears only when more trips arrive than the preview shows. Its listener is
        // set even while it is hidden.
        btnViewAll.visibility = if (trips != null && trips.size > TRIPS_PREVIEW_NUMBER) View.VISIBLE else View.GONE
        btnViewAll.setOnClickListener {
            startActivity<TripListActivity>(
                "entity" to StartrackApp.TripEntities.DRIVER_ENTITY,
                "title" to driver.name,
                "driver" to driver
            )
        }
        val layout = findViewById<LinearLayout>(R.id.lastTripsLayout)
        // Emptied first so that a repeated call replaces the rows instead of adding to them.
        layout.removeAllViews()
        // At most three rows. Each row passes its index (0 to 2) as "position", together with the
        // trip and driver.
        trips?.take(TRIPS_PREVIEW_NUMBER)?.forEachIndexed { position, trip ->
            val tripView = TripListActivity.inflateTripItemView(this, trip)
            tripView.setOnClickListener {
                startActivity<TripProfileActivity>(
                    "entity" to StartrackApp.TripEntities.DRIVER_ENTITY,
                    "title" to driver.name,
                    "driver" to driver,
                    "trip" to trip,
                    "position" to position
                )
            }
            layout.addView(tripView)
        }
    }

    private fun showProgress(message: Int) {
        progressDialog?.dismiss()
        // Indeterminate and not cancelable, so the user cannot dismiss it. It stays until the
        // coroutine dismisses it or the activity is destroyed.
        progressDialog = ProgressDialog.show(this, null, getString(message), true, false)
    }

    /**
     * The message, with the server's errorMsg when its answer has one.
     */
    private fun showError(message: Int, jsonResponse: String?) {
        val serverMessage = try {
            // optString gives an empty string when "errorMsg" is missing. Text that is not JSON
            // throws and also gives an empty string, as does a null response.
            jsonResponse?.let { JSONObject(it).optString("errorMsg") }.orEmpty()
        } catch (e: Exception) {
            ""
        }
        // For example, a failed save with errorMsg "X" shows the save-failed text, a line break,
        // then "X"; with no errorMsg only the first line is shown.
        val text = if (serverMessage.isEmpty()) getString(message) else "${getString(message)}\n$serverMessage"
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /**
     * RESULT_VEHICLE_CHANGED is 1, which differs from RESULT_OK (-1) and RESULT_CANCELED (0), so a
     * caller can tell a change from a removal or a cancel.
     */
    companion object {
        /** The result code when the driver was given another vehicle. */
        const val RESULT_VEHICLE_CHANGED = 1

        /** Three trips are shown; the fourth that is fetched tells that there are more. */
        private const val TRIPS_PREVIEW_NUMBER = 3

        /**
         * The two request codes are kept apart so that onActivityResult and
         * onRequestPermissionsResult only react to their own requests.
         */
        private const val REQUEST_SELECT_PICTURE = 2
        private const val PERMISSION_REQUEST_PHOTO = 3

        /**
         * The server gives the expiration day as epoch seconds at 00:00 UTC; this is that day at local midnight.
         */
        private fun localDayMillis(epochSeconds: Long): Long {
            // The day fields are read in UTC. For example, the start of a UTC day read in a zone
            // at UTC−5 would fall at 19:00 on the previous local day; reading in UTC keeps the
            // right day.
            val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = epochSeconds * 1000 }
            return Calendar.getInstance().apply {
                // The default-zone calendar is cleared so that the time fields are zero and only
                // year, month and day are set.
                clear()
                set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH))
            }.timeInMillis
        }

        /**
         * The reverse of [localDayMillis].
         */
        private fun utcDaySeconds(localMillis: Long): Long {
            // The local day fields are read from the local calendar and set into a cleared UTC
            // calendar; dividing by 1000 turns millis into the epoch seconds the server uses.
            val local = Calendar.getInstance().apply { timeInMillis = localMillis }
            return Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                clear()
                set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH))
            }.timeInMillis / 1000
        }
    }
}
