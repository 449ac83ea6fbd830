/*
 * Lists a vehicle's inspection forms and runs one from tap to upload. A tap reads the newest
 * last-known location, asks the view model for the places containing it, and records the chosen
 * place's server id in the view model. It then starts the form wizard for a result. The returned
 * answers are stored with the vehicle id, and a background upload is scheduled once they are
 * stored with a positive row id. The current form and place stay in the view model between the
 * launch and the result.
 */
package info.obvobex.startrackwebservices.forms

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.ui.toVehicleType
import info.obvobex.formslib.wizard.FormActivity
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.ViewModelFactory
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.db.Form
import info.obvobex.startrackwebservices.services.FormsUploadWorker

/**
 * The inspection forms of a vehicle: picking one finds the places around the current location
 * (asking which one when there are several), fills the form, and stores the completed form for the
 * vehicle and place, then schedules its upload.
 */
class InspectionFormsActivity : AppCompatActivity(), FormsListAdapter.FormClickListener {

    private lateinit var viewModel: FormsListViewModel
    /**
     * Stays 0 when the intent has no vehicle id extra.
     */
    private var vehicleId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inspection_forms)
        vehicleId = intent.getLongExtra(EXTRA_VEHICLE_ID, 0)
        intent.getStringExtra(EXTRA_VEHICLE_NAME)?.let { supportActionBar?.subtitle = it }

        viewModel = ViewModelProvider(this, ViewModelFactory(application as StartrackApp))[FormsListViewModel::class.java]
        val adapter = FormsListAdapter(this)
        findViewById<RecyclerView>(R.id.formsRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@InspectionFormsActivity)
            this.adapter = adapter
        }
        val empty = findViewById<TextView>(R.id.txtNoForms)
        // Each new list replaces the adapter data; the no-forms text shows only for an empty list.
        viewModel.inspectionForms.observe(this) { forms ->
            adapter.setData(forms)
            empty.visibility = if (forms.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun onFormClick(form: Form) {
        // Without a location no place lookup is made, and any place left from an earlier form is
        // cleared.
        val location = lastLocation()
        if (location == null) {
            viewModel.currentPoiId = null
            openForm(form, null)
            return
        }
        viewModel.loadPoisContainingLocation(form, location) { pois ->
            if (pois.size > 1) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.forms_choose_place)
                    .setItems(pois.map { it.poi.name }.toTypedArray()) { _, which ->
                        viewModel.currentPoiId = pois[which].poi.serverId
                        // The place picked in the dialog is recorded before the wizard opens;
                        // cancelling the dialog opens nothing.
                        openForm(form, location)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            } else {
                // With no place around the location the id becomes null; with exactly one place it
                // is taken without asking.
                viewModel.currentPoiId = pois.firstOrNull()?.poi?.serverId
                openForm(form, location)
            }
        }
    }

    private fun openForm(form: Form, location: Location?) {
        // If the definition JSON does not yield a form, the tap does nothing and the previous
        // current form stays.
        val formDef = FormDef.generateForm(form.formDefJson) ?: return
        viewModel.currentForm = form
        // A missing vehicle type extra reads as 0 before conversion.
        val vehicleType = intent.getIntExtra(EXTRA_VEHICLE_TYPE, 0).toVehicleType()
        startActivityForResult(
            FormActivity.intent(this, formDef, location = location, vehicleType = vehicleType),
            REQUEST_FILL_FORM
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a completed fill of this request that carries data is stored; cancelled results and
        // results of other requests are ignored.
        if (requestCode != REQUEST_FILL_FORM || resultCode != Activity.RESULT_OK || data == null) return
        val responses = data.getStringExtra(FormActivity.EXTRA_RESPONSES) ?: return
        val formId = data.getLongExtra(FormActivity.ID, 0)
        val name = data.getStringExtra(FormActivity.NAME).orEmpty()
        // A result without a timestamp is stamped with the current time.
        val timestamp = data.getLongExtra(FormActivity.TIMESTAMP, System.currentTimeMillis())
        // The callback gets the stored row id; only a positive id gets an upload scheduled.
        viewModel.storeForm(formId, name, responses, timestamp, vehicleId) { dbId ->
            if (dbId > 0) FormsUploadWorker.scheduleFormUpload(applicationContext, dbId)
        }
    }

    /**
     * Returns null without fine-location permission. Otherwise it takes the last fix of every
     * enabled provider and keeps the one with the latest time, so fixes at times 1000 and 2000
     * yield the 2000 one; it returns null when no provider has a fix.
     */
    private fun lastLocation(): Location? {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) return null
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return manager.getProviders(true)
            .mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
    }

    companion object {
        const val EXTRA_VEHICLE_ID = "extra_vehicle_id"
        const val EXTRA_VEHICLE_NAME = "extra_vehicle_name"
        const val EXTRA_VEHICLE_TYPE = "extra_vehicle_type"
        private const val REQUEST_FILL_FORM = 1

        /**
         * A null vehicle type is sent as 0, the same value onCreate reads when the extra is
         * absent.
         */
        fun intent(context: Context, vehicleId: Long, vehicleName: String?, vehicleType: Int?): Intent =
            Intent(context, InspectionFormsActivity::class.java)
                .putExtra(EXTRA_VEHICLE_ID, vehicleId)
                .putExtra(EXTRA_VEHICLE_NAME, vehicleName)
                .putExtra(EXTRA_VEHICLE_TYPE, vehicleType ?: 0)
    }
}
