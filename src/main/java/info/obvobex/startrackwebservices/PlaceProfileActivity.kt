/*
 * Shows and edits one place, given in the "place" extra. onCreate draws it at once from that model
 * and the fleet held by the app. loadPlace then fetches the custom-field schema and the stored
 * place on the IO dispatcher, draws again and loads the stops. Edits to the details or the group
 * go to the server in lifecycleScope coroutines behind a progress dialog. Only on success is
 * placeModel changed in place, RESULT_OK set and the view drawn again. placeModel is the state
 * every show method reads.
 */
package info.obvobex.startrackwebservices

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.textfield.TextInputEditText
import com.google.maps.android.SphericalUtil

import info.obvobex.lib.pois.models.PoiJsonSchema
import info.obvobex.startrackwebservices.adapters.PoiGroupsAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.fragments.StopsRecyclerViewAdapter
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.models.PlaceModel
import info.obvobex.startrackwebservices.models.Stop
import info.obvobex.startrackwebservices.poi.customFieldInput

import kotlinx.android.synthetic.main.activity_place_profile.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One place (extra "place", a [PlaceModel]): its details and custom fields, a phone link for its
 * contact, editing it and its group, the stops made there and the assets nearest to it.
 */
class PlaceProfileActivity : AppCompatActivity() {

    /**
     * An asset with its distance to the place, in metres.
     */
    class AssetDistancePair(val asset: AssetModel, val distance: Double)

    /**
     * Assigned from the extra before any view code runs; a missing extra finishes the activity
     * before it is set.
     */
    lateinit var placeModel: PlaceModel

    /**
     * The POI custom-field schema; null until loaded, or when the server has none.
     */
    var jsonSchema: PoiJsonSchema? = null

    /**
     * At most one dialog at a time: showProgress dismisses the previous one, and onDestroy
     * dismisses it so it does not outlive the window.
     */
    private var progressDialog: ProgressDialog? = null

    private val app: StartrackApp
        get() = application as StartrackApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val place = intent.getParcelableExtra<PlaceModel>("place")
        if (place == null) {
            finish()
            return
        }
        placeModel = place
        setContentView(R.layout.activity_place_profile)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        showPlace()
        showNearestAssets()
        loadPlace()
    }

    override fun onDestroy() {
        progressDialog?.dismiss()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.place_profile_menu, menu)
        val canEdit = app.preferences?.editPoisPermission == true
        menu.findItem(R.id.action_edit_place).isVisible = canEdit
        menu.findItem(R.id.action_change_group).isVisible = canEdit
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_edit_place -> {
                showEditDialog()
                return true
            }
            R.id.action_change_group -> {
                showGroupsDialog()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Loads the custom-field schema and the place as stored now, then its stops.
     */
    private fun loadPlace() {
        // The schema is awaited before the place is loaded. A failed schema load leaves jsonSchema
        // null, so the edit dialog then offers no custom-field inputs.
        lifecycleScope.launch {
            jsonSchema = try {
                withContext(Dispatchers.IO) { loadPoisJsonSchema() }
            } catch (e: Exception) {
                null
            }
            val loaded = try {
                withContext(Dispatchers.IO) { loadSinglePoiResult(placeModel) }
            } catch (e: Exception) {
                null
            }
            // Only whether the result is null is used: a null result or an exception shows the
            // toast, yet the place is still drawn from placeModel and the stops still load.
            if (loaded == null) {
                Toast.makeText(this@PlaceProfileActivity, R.string.error_loading_place, Toast.LENGTH_LONG).show()
            }
            showPlace()
            showNearestAssets()
            loadStopsList()
        }
    }

    private fun loadStopsList() {
        stopsProgress.visibility = View.VISIBLE
        lifecycleScope.launch {
            // A failed download is treated as an empty list, so the user sees the no-stops text
            // rather than an error.
            val stops = try {
                withContext(Dispatchers.IO) { loadStops(placeModel.id) }
            } catch (e: Exception) {
                ArrayList<Stop>()
            }
            stopsProgress.visibility = View.GONE
            txtNoStops.visibility = if (stops.isEmpty()) View.VISIBLE else View.GONE
            stopsRecyclerView.layoutManager = LinearLayoutManager(this@PlaceProfileActivity)
            stopsRecyclerView.adapter = StopsRecyclerViewAdapter(this@PlaceProfileActivity, stops, null)
        }
    }

    private fun showPlace() {
        val place = placeModel
        title = place.name
        txtPlaceName.text = place.name

        // Looked up among the app's cached geofence groups by id; with no match the label reads
        // "no group" and the tack is dark grey.
        val group = app.geofenceGroups.find { it.id == place.groupID }
        txtPlaceGroup.text = group?.name ?: getString(R.string.no_group)
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // uses of the same resource.
        val tack = ContextCompat.getDrawable(this, R.drawable.ic_poi_tack)?.mutate()
        // A group with a missing or malformed colour makes parseColor throw, and any exception
        // falls back to Color.DKGRAY.
        val color = try {
            Color.parseColor(group?.color)
        } catch (e: Exception) {
            Color.DKGRAY
        }
        tack?.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        // Sized to one text line so the tack lines up with the group name.
        tack?.setBounds(0, 0, txtPlaceGroup.lineHeight, txtPlaceGroup.lineHeight)
        txtPlaceGroup.setCompoundDrawables(tack, null, null, null)

        // A null contact becomes "", which hides the contact view.
        showContact(place.contact ?: "")
        txtUseAsAddress.visibility = if (place.isUseAsAddress) View.VISIBLE else View.GONE

        // Rows are cleared first, because this runs again after every load and every successful
        // edit.
        customFieldsLayout.removeAllViews()
        // Null or empty values are skipped, so a field left blank in the edit dialog is not
        // listed; each row reads "key: value".
        for ((key, value) in place.customFields) {
            if (value.isNullOrEmpty()) continue
            val row = TextView(this)
            row.text = "$key: $value"
            customFieldsLayout.addView(row)
        }
    }

    /**
     * The contact text with each phone number in it as a link to the dialer.
     */
    private fun showContact(contact: String) {
        val text = SpannableString(contact)
        val matcher = Patterns.PHONE.matcher(contact)
        // Each match of Patterns.PHONE gets its own span over exactly its characters, so the text
        // between numbers stays plain.
        while (matcher.find()) {
            text.setSpan(PhoneClickableSpan(matcher.group(), this), matcher.start(), matcher.end(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        txtPlaceContact.text = text
        // Without LinkMovementMethod the clickable spans would not receive taps.
        txtPlaceContact.movementMethod = LinkMovementMethod.getInstance()
        txtPlaceContact.visibility = if (contact.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The assets of the fleet nearest to the place, nearest first.
     */
    private fun showNearestAssets() {
        val center = LatLng(placeModel.latitude, placeModel.longitude)
        // Metres along the Earth's surface from SphericalUtil, computed for every asset the app
        // currently holds; take keeps at most NEAREST_ASSETS, all of them when there are fewer,
        // none when the fleet is empty.
        val pairs = app.currentVehiclesData.values.map {
            AssetDistancePair(it, SphericalUtil.computeDistanceBetween(center, LatLng(it.latitude, it.longitude)))
        }.sortedWith(DistanceComparator()).take(NEAREST_ASSETS)

        // Rows are cleared first, because this runs both in onCreate and after loadPlace.
        nearestAssetsLayout.removeAllViews()
        for (pair in pairs) {
            // Inflated against the parent without attaching, so the row keeps its layout params
            // until addView.
            val row = LayoutInflater.from(this).inflate(R.layout.nearest_asset_item_places, nearestAssetsLayout, false)
            row.findViewById<TextView>(R.id.txtAssetName).text = pair.asset.description
            // Below 1000 m the metres string gets the raw distance; otherwise the km string gets
            // it divided by 1000, so 1500 m is passed as 1.5.
            row.findViewById<TextView>(R.id.txtAssetDistance).text = if (pair.distance < 1000)
                getString(R.string.distance_meters, pair.distance) else getString(R.string.distance_km, pair.distance / 1000)
            row.setOnClickListener {
                startActivity(Intent(this, AssetProfileActivity::class.java).putExtra("asset", pair.asset as Parcelable))
            }
            nearestAssetsLayout.addView(row)
        }
    }

    private fun showEditDialog() {
        val view = View.inflate(this, R.layout.dialog_edit_place_places, null)
        val nameEditText = view.findViewById<TextInputEditText>(R.id.edtPlaceName)
        val contactEditText = view.findViewById<TextInputEditText>(R.id.edtPlaceContact)
        val useAsAddressSwitch = view.findViewById<SwitchCompat>(R.id.switchPlaceUseAsAddress)
        nameEditText.setText(placeModel.name)
        contactEditText.setText(placeModel.contact)
        useAsAddressSwitch.isChecked = placeModel.isUseAsAddress

        // A copy, so dialog edits reach placeModel only after the server accepts them; Cancel
        // simply discards it.
        val newCustomFields = HashMap<String, String>(placeModel.customFields)
        val fieldsLayout = view.findViewById<LinearLayout>(R.id.editCustomFieldsLayout)
        // One input per schema property, filled from the copy; fields outside the schema stay in
        // the map and are sent back unchanged.
        jsonSchema?.properties?.entries?.forEach { entry ->
            fieldsLayout.addView(customFieldInput(this, entry.key, entry.value, newCustomFields[entry.key],
                CustomFieldSetter(newCustomFields, entry)))
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.edit_place)
            .setView(view)
            .setPositiveButton(R.string.ok, null)
            .setNeutralButton(R.string.cancel, null)
            .create()
        dialog.show()
        // Replaced after show() so an empty name keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // Trimmed first, so a name made only of spaces counts as empty.
            val name = nameEditText.text?.toString()?.trim() ?: ""
            if (name.isEmpty()) {
                nameEditText.error = getString(R.string.enter_name_error)
                return@setOnClickListener
            }
            dialog.dismiss()
            editPoiInfo(name, contactEditText.text?.toString()?.trim() ?: "", useAsAddressSwitch.isChecked, newCustomFields)
        }
    }

    private fun editPoiInfo(name: String, contact: String, useAsAddress: Boolean, customFields: Map<String, String>) {
        showProgress()
        lifecycleScope.launch {
            val done = withContext(Dispatchers.IO) { editPoiInfoResult(name, contact, useAsAddress, customFields) }
            progressDialog?.dismiss()
            // Compared with true, so both false and null count as failure.
            if (done == true) {
                placeModel.name = name
                placeModel.contact = contact
                placeModel.isUseAsAddress = useAsAddress
                // A fresh HashMap, so placeModel does not share the map that the dialog built.
                placeModel.customFields = HashMap(customFields)
                // Lets the activity that started this screen see that the place changed.
                setResult(RESULT_OK)
                showPlace()
            } else {
                Toast.makeText(this@PlaceProfileActivity, R.string.error_updating_place, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showGroupsDialog() {
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        val listDialog = AlertDialog.Builder(this)
            .setTitle(R.string.select_geofence_group)
            .setView(list)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // Clicks on a group are reported to GroupClickedListener, which receives both this
        // activity and the dialog; the rows come from the app's cached geofenceGroups.
        val adapter = PoiGroupsAdapter(false, GroupClickedListener(this, listDialog))
        adapter.setGroupsPermission(true)
        adapter.setData(app.geofenceGroups)
        list.adapter = adapter
        listDialog.show()
    }

    /**
     * Moves the place to the group with id [groupId].
     */
    fun editGroupOfPoi(groupId: Long) {
        showProgress()
        lifecycleScope.launch {
            val done = try {
                withContext(Dispatchers.IO) { editGroupOfPoiResult(groupId) }
            } catch (e: Exception) {
                false
            }
            progressDialog?.dismiss()
            if (done) {
                placeModel.groupID = groupId
                setResult(RESULT_OK)
                showPlace()
            } else {
                Toast.makeText(this@PlaceProfileActivity, R.string.error_editing_place, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showProgress() {
        progressDialog?.dismiss()
        // Indeterminate and untitled; dismissing the old dialog first keeps overlapping saves from
        // stacking dialogs.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.saving_place), true)
    }

    companion object {
        /**
         * Number of rows in the nearest-assets list.
         */
        private const val NEAREST_ASSETS = 5
    }
}
