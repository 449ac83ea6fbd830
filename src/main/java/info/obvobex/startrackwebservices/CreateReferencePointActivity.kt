/*
 * Lets the user draw a new place on a Google map and store it. A tap on the map moves the circle's
 * centre or adds a polygon vertex, depending on currentGeofenceType, and every change redraws the
 * whole shape through drawShape. The custom fields come from the POI schema that the view model
 * loads. Groups come from the app object and can also be created on the server. savePlace checks
 * the input, builds a ReferencePoint and stores it off the main thread, and the activity finishes
 * only if that store succeeds.
 */
package info.obvobex.startrackwebservices

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.LocationManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.textfield.TextInputEditText

import info.obvobex.lib.pois.models.PoiJsonSchema
import info.obvobex.startrackwebservices.adapters.ColorPickerAdapter
import info.obvobex.startrackwebservices.adapters.PoiGroupsAdapter
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.GeofenceGroup
import info.obvobex.startrackwebservices.models.ReferencePoint
import info.obvobex.startrackwebservices.poi.CreatePoiViewModel
import info.obvobex.startrackwebservices.poi.customFieldInput
import info.obvobex.startrackwebservices.util.PermissionUtils

import kotlin.jvm.internal.Ref

import kotlinx.android.synthetic.main.activity_create_reference_point.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Creates a place: a circle (centre and radius) or a polygon tapped on the map, with name, contact,
 * address use, group and the custom fields of the POI schema. Finishes with RESULT_OK once stored.
 */
class CreateReferencePointActivity : AppCompatActivity(), OnMapReadyCallback, GoogleMap.OnMapClickListener {

    enum class GeofenceType { CIRCULAR, POLYGONAL }

    /**
     * Changed only through switchTo, which also updates the buttons, the instructions and the
     * drawing to match.
     */
    var currentGeofenceType = GeofenceType.CIRCULAR
        private set

    private lateinit var viewModel: CreatePoiViewModel

    /**
     * The custom-field values typed so far, by schema key.
     */
    val customFields: MutableMap<String, String>
        get() = viewModel.customFields

    /**
     * Null until onMapReady. Until then drawShape returns at once, and onMapReady draws whatever
     * was chosen before the map loaded.
     */
    private var map: GoogleMap? = null
    /**
     * Replaced by startLocation in onCreate. It stays (0, 0) only when there is neither a device
     * location nor any asset.
     */
    private var center = LatLng(0.0, 0.0)
    /**
     * In meters. The minus button never takes it below MIN_RADIUS, and the plus button has no
     * upper limit. The value is kept while polygonal mode is active.
     */
    private var radius = DEFAULT_RADIUS
    /**
     * Polygon vertices in the order they were tapped. switchTo never clears them, so they survive
     * switching to circular and back.
     */
    private val points = ArrayList<LatLng>()
    /**
     * Null until a group is picked or created. Once set, it colours the shape and supplies the
     * place's group id.
     */
    private var geofenceGroup: GeofenceGroup? = null
    private var progressDialog: ProgressDialog? = null

    private val app: StartrackApp
        get() = application as StartrackApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_reference_point)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The result is set to cancelled first, so leaving by back or up reports RESULT_CANCELED.
        // Only a successful save replaces it.
        setResult(RESULT_CANCELED)

        viewModel = ViewModelProvider(this, ViewModelFactory.getInstance(this)).get(CreatePoiViewModel::class.java)
        // The custom-field views are rebuilt every time a schema is emitted. A null schema leaves
        // them empty.
        viewModel.jsonSchema.observe(this) { showCustomFields(it) }
        viewModel.loadPoisJsonSchema()

        // Computed before the map is requested, so onMapReady already centres the camera on it.
        center = startLocation()
        (supportFragmentManager.findFragmentById(R.id.createPlaceMap) as? SupportMapFragment)?.getMapAsync(this)

        btnCircular.setOnClickListener { switchTo(GeofenceType.CIRCULAR) }
        btnPolygonal.setOnClickListener { switchTo(GeofenceType.POLYGONAL) }
        btnRadiusUp.setOnClickListener { setRadius(radius + RADIUS_STEP) }
        // At 15 m, a press gives max(10, 5) = 10, so the radius never drops below MIN_RADIUS.
        btnRadiusDown.setOnClickListener { setRadius(maxOf(MIN_RADIUS, radius - RADIUS_STEP)) }
        btnClearPoints.setOnClickListener {
            points.clear()
            drawShape()
        }
        btnSelectGroup.setOnClickListener { showGroupsDialog() }
        txtPlaceGroup.setOnClickListener { showGroupsDialog() }
        // The button is shown only when the preferences grant the POI groups permission. Missing
        // preferences hide it.
        btnNewGroup.visibility = if (app.preferences?.poiGroupsPermission == true) View.VISIBLE else View.GONE
        btnNewGroup.setOnClickListener { showNewGroupDialog() }
        btnSavePlace.setOnClickListener { savePlace() }

        // Applies the initial mode to the views. The drawing inside is skipped until the map is
        // ready.
        switchTo(GeofenceType.CIRCULAR)
    }

    override fun onDestroy() {
        progressDialog?.dismiss()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The device's last known position, else the first asset of the fleet.
     */
    @SuppressLint("MissingPermission")
    private fun startLocation(): LatLng {
        // Falls back to the asset's position when there is no location permission or when neither
        // provider has a fix.
        if (PermissionUtils.hasLocationPermission(this)) {
            val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // GPS is tried first, then the network provider. A provider missing on the device
            // throws IllegalArgumentException, which is read here as no fix.
            val location = try {
                manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            } catch (e: IllegalArgumentException) {
                null
            }
            if (location != null) return LatLng(location.latitude, location.longitude)
        }
        // Uses whichever asset the values collection yields first. With no assets, the current
        // center is returned, which is still (0, 0) at this point.
        val asset = app.currentVehiclesData.values.firstOrNull() ?: return center
        return LatLng(asset.latitude, asset.longitude)
    }

    /**
     * Draws the shape chosen so far, since earlier drawShape calls returned without a map.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        googleMap.uiSettings.isZoomControlsEnabled = true
        googleMap.setOnMapClickListener(this)
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, MAP_ZOOM))
        drawShape()
    }

    /**
     * In circular mode a tap moves the centre. In polygonal mode it appends a vertex, and vertices
     * can only be cleared all at once with btnClearPoints.
     */
    override fun onMapClick(point: LatLng) {
        if (currentGeofenceType == GeofenceType.CIRCULAR) {
            center = point
        } else {
            points.add(point)
        }
        drawShape()
    }

    private fun switchTo(type: GeofenceType) {
        currentGeofenceType = type
        val circular = type == GeofenceType.CIRCULAR
        radiusLayout.visibility = if (circular) View.VISIBLE else View.GONE
        btnClearPoints.visibility = if (circular) View.GONE else View.VISIBLE
        btnCircular.isSelected = circular
        btnPolygonal.isSelected = !circular
        txtInstructions.setText(if (circular) R.string.circular_place_instructions else R.string.polygonal_place_instructions)
        // Redraws through setRadius, which also refreshes the radius text for the new mode.
        setRadius(radius)
    }

    private fun setRadius(meters: Int) {
        radius = meters
        txtRadius.text = getString(R.string.radius_meters, radius)
        drawShape()
    }

    /**
     * Draws the circle or the polygon in the group's colour (blue without a group).
     */
    private fun drawShape() {
        val map = map ?: return
        // clear() removes everything drawn on the map, so each call redraws the single current
        // shape from scratch.
        map.clear()
        // parseColor throws on a null or malformed colour. Having no group, or a group with a bad
        // colour, therefore falls back to the default stroke.
        val stroke = try {
            Color.parseColor(geofenceGroup?.color)
        } catch (e: Exception) {
            ContextCompat.getColor(this, R.color.place_area_stroke)
        }
        // The fill is the stroke colour at alpha 100 out of 255, about 39% opaque. For example,
        // stroke #FF0000 gives fill #64FF0000.
        val fill = Color.argb(100, Color.red(stroke), Color.green(stroke), Color.blue(stroke))
        // Fewer than three vertices cannot form a polygon, so one or two points are drawn as a
        // line, and no points draw nothing.
        if (currentGeofenceType == GeofenceType.CIRCULAR) {
            map.addCircle(CircleOptions().center(center).radius(radius.toDouble())
                .fillColor(fill).strokeColor(stroke).strokeWidth(STROKE_WIDTH))
        } else if (points.size >= 3) {
            map.addPolygon(PolygonOptions().addAll(points).fillColor(fill).strokeColor(stroke).strokeWidth(STROKE_WIDTH))
        } else if (points.isNotEmpty()) {
            map.addPolyline(PolylineOptions().addAll(points).color(stroke).width(STROKE_WIDTH))
        }
    }

    private fun showCustomFields(schema: PoiJsonSchema?) {
        // The views are rebuilt from scratch. Values already typed survive because each input is
        // seeded from customFields by its key.
        customFieldsLayout.removeAllViews()
        schema?.properties?.entries?.forEach { entry ->
            customFieldsLayout.addView(customFieldInput(this, entry.key, entry.value, customFields[entry.key],
                CustomFieldUpdater(this, entry)))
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
        val adapter = PoiGroupsAdapter(false, PoiGroupSelectListener(listDialog, this))
        adapter.setGroupsPermission(true)
        // Lists the groups cached in the app object. Groups created by createPoiGroup appear here
        // because that method writes them back to the cache.
        adapter.setData(app.geofenceGroups)
        list.adapter = adapter
        listDialog.show()
    }

    /**
     * The place goes into [group]; its shape takes the group's colour.
     */
    fun changeGeofenceGroup(group: GeofenceGroup) {
        geofenceGroup = group
        txtPlaceGroup.text = group.name
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // drawables loaded from the same resource.
        val tack = ContextCompat.getDrawable(this, R.drawable.ic_poi_tack)?.mutate()
        // A malformed colour shows the tack in dark grey. The shape uses its own fallback colour
        // in drawShape.
        val color = try {
            Color.parseColor(group.color)
        } catch (e: Exception) {
            Color.DKGRAY
        }
        tack?.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        // The tack is sized to one text line so it sits level with the group name.
        tack?.setBounds(0, 0, txtPlaceGroup.lineHeight, txtPlaceGroup.lineHeight)
        txtPlaceGroup.setCompoundDrawables(tack, null, null, null)
        drawShape()
    }

    private fun showNewGroupDialog() {
        val view = View.inflate(this, R.layout.create_geofence_group, null)
        val nameEditText = view.findViewById<TextInputEditText>(R.id.edtName)
        val imageView = view.findViewById<ImageView>(R.id.imgColor)
        val colors = resources.getIntArray(R.array.geofence_groups_colors)
        // A mutable holder, so the colour picker can change the value that the save listener reads
        // later.
        val newColor = Ref.IntRef()
        newColor.element = colors[0]
        imageView.setColorFilter(newColor.element)
        val colorListener = View.OnClickListener { showColorPicker(colors, newColor, imageView) }
        view.findViewById<View>(R.id.btnColor).setOnClickListener(colorListener)
        imageView.setOnClickListener(colorListener)

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.create_geofence_group)
            .setView(view)
            .setPositiveButton(R.string.ok, null)
            .setNeutralButton(R.string.cancel, null)
            .create()
        dialog.show()
        // Replaced after show() so a refused name keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener(ReferencePointSaveClickListener(nameEditText, app, this, dialog, newColor))
    }

    private fun showColorPicker(colors: IntArray, newColor: Ref.IntRef, imageView: ImageView) {
        val view = View.inflate(this, R.layout.change_color_dialog, null)
        val gridView = view.findViewById<GridView>(R.id.gridView)
        // Masking off alpha and formatting as #RRGGBB turns 0xFF3366CC into "#3366CC". The current
        // colour is handed to the adapter in this form.
        gridView.adapter = ColorPickerAdapter(this, colors, "#%06X".format(0xFFFFFF and newColor.element))
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.select_color)
            .setView(view)
            .setNeutralButton(R.string.cancel, null)
            .create()
        // Choosing a colour updates both the holder and the preview, then closes the picker.
        // Cancel leaves both unchanged.
        gridView.setOnItemClickListener { _, _, position, _ ->
            newColor.element = colors[position]
            imageView.setColorFilter(newColor.element)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Creates the POI group on the server and puts the place in it.
     */
    fun createPoiGroup(name: String, color: String) {
        showProgress(R.string.creating_geofence_group)
        // Runs on lifecycleScope, so the coroutine is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            val group = withContext(Dispatchers.IO) {
                // Any exception is read as a failure and reported with the toast below.
                try {
                    createPoiGroupResult(app, name, color)
                } catch (e: Exception) {
                    null
                }
            }
            progressDialog?.dismiss()
            if (group == null) {
                Toast.makeText(this@CreateReferencePointActivity, R.string.error_creating_geofence_group, Toast.LENGTH_LONG).show()
                return@launch
            }
            // Copies the cached list, adds the new group and sorts by name ignoring case before
            // storing the list back. This keeps the groups dialog in order.
            val groups = ArrayList(app.geofenceGroups)
            groups.add(group)
            groups.sortWith { o1, o2 -> o1.name.compareTo(o2.name, ignoreCase = true) }
            app.geofenceGroups = groups
            // Selects the new group at once, which also recolours the tack and the shape.
            changeGeofenceGroup(group)
        }
    }

    private fun savePlace() {
        // Any earlier error is cleared first, so only the current problem is shown.
        edtPlaceName.error = null
        // Trimmed, so a name made only of spaces counts as empty.
        val name = edtPlaceName.text?.toString()?.trim() ?: ""
        if (name.isEmpty()) {
            edtPlaceName.error = getString(R.string.enter_name_error)
            return
        }
        if (currentGeofenceType == GeofenceType.POLYGONAL && points.size < 3) {
            Toast.makeText(this, R.string.polygon_needs_three_points, Toast.LENGTH_LONG).show()
            return
        }
        // A polygon's location is the plain mean of its vertices, not weighted by area. For
        // example, (0,0), (0,2) and (2,0) give (0.667, 0.667).
        val location = if (currentGeofenceType == GeofenceType.CIRCULAR) center
            else LatLng(points.map { it.latitude }.average(), points.map { it.longitude }.average())
        // Both radius and vertices are set whatever the mode.
        val refPoint = ReferencePoint(location, name, ReferencePoint.REFERENCE_POINT, radius.toDouble())
        refPoint.contact = edtPlaceContact.text?.toString()?.trim() ?: ""
        refPoint.isUseAsAddress = switchUseAsAddress.isChecked
        // -1 when no group has been chosen.
        refPoint.groupID = geofenceGroup?.id ?: -1
        // Copied, so later taps or clears on points do not change the place being saved.
        // customFields is copied on the next line for the same reason.
        refPoint.vertices = ArrayList(points)
        refPoint.customFields = HashMap(customFields)

        // Read on the main thread before launching, so the store call gets the schema as it was
        // when save was pressed.
        val schema = viewModel.jsonSchemaValue
        showProgress(R.string.savingReferencePoint)
        lifecycleScope.launch {
            val stored = withContext(Dispatchers.IO) {
                try {
                    storePoiResult(this@CreateReferencePointActivity, refPoint, schema)
                } catch (e: Exception) {
                    false
                }
            }
            progressDialog?.dismiss()
            // Only a successful store sets RESULT_OK and closes the screen. On failure the screen
            // stays open for another try.
            if (stored) {
                Toast.makeText(this@CreateReferencePointActivity, R.string.referencePointSaved, Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            } else {
                Toast.makeText(this@CreateReferencePointActivity, R.string.referencePointNotSaved, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showProgress(message: Int) {
        // Keeps at most one progress dialog at a time. onDestroy dismisses the last one so it does
        // not outlive the activity.
        progressDialog?.dismiss()
        progressDialog = ProgressDialog.show(this, null, getString(message), true)
    }

    /**
     * Radii are in meters. MAP_ZOOM is the camera's zoom level, and STROKE_WIDTH is the outline
     * width in pixels.
     */
    companion object {
        private const val DEFAULT_RADIUS = 50
        private const val MIN_RADIUS = 10
        private const val RADIUS_STEP = 10
        private const val MAP_ZOOM = 16f
        private const val STROKE_WIDTH = 3f
    }
}
