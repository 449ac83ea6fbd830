/*
 * Lets the user draw a point-of-interest geofence on a map, either as a circle (center plus
 * radius) or as a polygon of tapped vertices. The shape itself lives in CreateOrEditPoiViewModel,
 * and the activity only holds the map overlays that show it. onCreate fills the view model from
 * saved state, from an EXTRA_POI intent extra (edit mode), or from the device's last location.
 * onMapReady then stores the map, draws the current shape and wires the buttons, so every
 * map-drawing helper depends on it having run first. Map taps and marker drags change the view
 * model and redraw; the next action opens SavePoiFragment.
 */
package info.obvobex.lib.pois.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.NumberPicker
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.R
import info.obvobex.lib.pois.ViewModelFactory
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiImage as Image
import info.obvobex.mapskit.MapsKitModule
import kotlinx.android.synthetic.main.activity_create_or_edit_poi.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min

@Deprecated(message = "Use CreateOrEditPoiActivityNew")
class CreateOrEditPoiActivity: AppCompatActivity(), OnMapReadyCallback,
  GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener {

  private lateinit var poisModule: PoisModule
  private lateinit var mapsKitModule: MapsKitModule
  private lateinit var viewModel: CreateOrEditPoiViewModel
  /**
   * Circle overlay now on the map, or null when none is drawn; removeCircular removes it and
   * clears the reference.
   */
  private var circularGeofence: Circle? = null
  /**
   * Vertex markers in the order they were added. The drag callbacks rebuild the polygon from this
   * list's positions, so its order has to match viewModel.points.
   */
  private val polygonMarkers = ArrayList<Marker>()
  /**
   * The fill drawn under the outline; it only exists once there are at least three vertices (see
   * drawPolygon).
   */
  private var closedPolygon: Polygon? = null
  private var polygonalPath: Polyline? = null
  /**
   * Assigned only in onMapReady; touching it earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var map: GoogleMap
  /**
   * The application object must implement both module interfaces. Each is checked on its own, so
   * the exception names the interface that is missing.
   */
  private fun initModules() {
    val app = applicationContext
    if (app !is PoisModule) {
      throw IllegalArgumentException("Must implement ${PoisModule::class.simpleName} in your application class")
    }
    poisModule = app
    if (app !is MapsKitModule) {
      throw IllegalArgumentException("Must implement ${MapsKitModule::class.simpleName} in your application class")
    }
    mapsKitModule = app
  }

  /**
   * initModules must run before the ViewModelFactory is built, because the factory casts the
   * application to PoisModule.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    initModules()
    viewModel = ViewModelProvider(this, ViewModelFactory(application as PoisModule))
      .get(CreateOrEditPoiViewModel::class.java)
    setContentView(R.layout.activity_create_or_edit_poi)
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    tabs.addTab(tabs.newTab())
    tabs.addTab(tabs.newTab())
    (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)

    val extras: Bundle? = intent.extras
    // Saved state is checked before the intent, so a recreated activity keeps unsaved edits
    // instead of reloading the original POI.
    if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_POI)) {
      val poi: Poi = savedInstanceState.getParcelable(EXTRA_POI)!!
      viewModel.setStateFromPoi(poi)
      // A missing list turns into an empty LinkedHashSet, keeping image order.
      val images: MutableSet<Image> = (savedInstanceState.getParcelableArrayList<Image>(IMAGES)?.toMutableSet() ?: linkedSetOf())
      viewModel.images = images
      viewModel.isEditMode = savedInstanceState.getBoolean(IS_EDIT_MODE)
    } else if (extras != null && extras.containsKey(EXTRA_POI)) {
      val poi: Poi = extras.getParcelable(EXTRA_POI)!!
      toolbar.setTitle(R.string.edit_poi)
      viewModel.isEditMode = true
      viewModel.setStateFromPoi(poi)
      // localId is read after setStateFromPoi, so this loads images for the POI just applied.
      viewModel.loadImagesForPoi(viewModel.localId)
    } else {
      // A new POI starts as a circle centered on the best known location, with whatever radius the
      // view model holds.
      val lastLocation = systemLastLocation()
      viewModel.circularPoint = lastLocation
    }
  }

  /**
   * Stores a generatePoi snapshot plus the images; onCreate restores both when EXTRA_POI is
   * present in the bundle.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putBoolean(IS_EDIT_MODE, viewModel.isEditMode)
    val poi = viewModel.generatePoi()
    outState.putParcelable(EXTRA_POI, poi)
    // putParcelableArrayList needs an ArrayList, so the image set is copied into one.
    outState.putParcelableArrayList(IMAGES, ArrayList(viewModel.images))
  }

  override fun onCreateOptionsMenu(menu: Menu?): Boolean {
    super.onCreateOptionsMenu(menu)
    menuInflater.inflate(R.menu.create_or_edit_poi_menu, menu)
    return true
  }

  /**
   * Runs again after each invalidateOptionsMenu call: next is enabled per isValidToGoNext, and
   * refresh is shown only in polygon mode.
   */
  override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
    menu?.findItem(R.id.action_next)?.isEnabled = viewModel.isValidToGoNext()
    menu?.findItem(R.id.action_refresh)?.isVisible = viewModel.poiType == GeofenceType.POLYGONAL
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when(item.itemId) {
      // Refresh clears every polygon vertex from the view model and the map.
      R.id.action_refresh -> {
        invalidateOptionsMenu()
        if (viewModel.poiType == GeofenceType.POLYGONAL) {
          resetPolygonalGeofence()
        }
      }
      R.id.action_next -> {
        showSaveDialog()
        return true
      }
      android.R.id.home -> {
        onBackPressed()
        return true
      }
    }
    return super.onOptionsItemSelected(item)
  }

  private fun showSaveDialog() {
    val fragment = SavePoiFragment()
    fragment.show(supportFragmentManager, container.id,"POI_SAVE")
  }

  /**
   * Sets up listeners, UI settings and camera, and stores the map before any drawing helper runs.
   */
  override fun onMapReady(map: GoogleMap) {
    map.setOnMapClickListener(this)
    // A null listener leaves marker taps to the map's default handling.
    map.setOnMarkerClickListener(null)
    map.setOnMarkerDragListener(this)
    val uiSettings = map.uiSettings
    uiSettings.isZoomControlsEnabled = true
    uiSettings.setAllGesturesEnabled(true)
    map.mapType = mapsKitModule.getMapType()
    map.moveCamera(CameraUpdateFactory.zoomTo(15f))
    this.map = map
    // Bottom padding equal to the save bar's current height keeps the camera center and controls
    // above that bar.
    val bottomHeightPadding = saveRefPointBottomBar.height
    this.map.setPadding(0, 0, 0, bottomHeightPadding)
    drawAvailableMarkers()
    setRadiusBar()
    setupButtons()
  }

  /**
   * Redraws whichever shape the view model holds; no overlay is drawn when poiType matches neither
   * branch.
   */
  private fun drawAvailableMarkers() {
    when (viewModel.poiType) {
      GeofenceType.CIRCULAR -> {
        switchToCircularRefPoint()
      }
      GeofenceType.POLYGONAL -> {
        switchToPolygonalRefPoint()
      }
    }
  }

  /**
   * Outline of the polygon, 5 px wide; drawPolygon creates it once and later only swaps its
   * points.
   */
  private fun createPolyline(points: List<LatLng>) = map.addPolyline(
    PolylineOptions()
      .addAll(points)
      .width(5f)
      .color(ContextCompat.getColor(this, R.color.theme_lightblue)))

  /**
   * The anchor at (0.5, 0.5) centers the vertex icon on the tapped position; dragging follows
   * ENABLE_MARKERS_DRAGGING.
   */
  private fun createMarker(position: LatLng) =
    MarkerOptions()
      .position(position)
      .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_vertex))
      .anchor(0.5f,0.5f)
      .draggable(ENABLE_MARKERS_DRAGGING)

  /**
   * Tapping the radius label opens a picker limited to 10–5000 m. On OK the circle is replaced
   * with one of the new radius; otherwise a toast is shown.
   */
  private fun setRadiusBar() {
    txtRadiusNumber.text = getRadiusString(viewModel.circularRadius)
    txtRadiusNumber.setOnClickListener {
      val context: Context = this@CreateOrEditPoiActivity
      val view = View.inflate(context, R.layout.time_dialog_layout, null)
      val numberPickerRadius = view.findViewById<NumberPicker>(R.id.npckrRadius)
      numberPickerRadius.maxValue = 5000
      numberPickerRadius.minValue = 10
      numberPickerRadius.value = viewModel.circularRadius
      numberPickerRadius.isFocusable = true
      numberPickerRadius.isFocusableInTouchMode = true
      AlertDialog.Builder(context)
        .setView(view)
        .setTitle(R.string.modify_radius)
        .setPositiveButton(R.string.ok) { _, _ ->
          val newRadius = numberPickerRadius.value
          if (newRadius >= 10) {
            // The old circle is removed before the new one is added, so only one circle stays on
            // the map.
            viewModel.circularRadius = newRadius
            removeCircular()
            txtRadiusNumber.text = getRadiusString(viewModel.circularRadius)
            val circleOptions = CircleOptions()
              .center(viewModel.circularPoint)
              .radius(viewModel.circularRadius.toDouble())
            circularGeofence = map.addCircle(circleOptions
              .fillColor(ContextCompat.getColor(context, R.color.lightblue_semi_transparent))
              .strokeColor(ContextCompat.getColor(context, R.color.theme_lightblue))
              .strokeWidth(STROKE_WIDTH.toFloat()))
          } else {
            Toast.makeText(context, R.string.radius_low_error, Toast.LENGTH_SHORT).show()
          }
        }
        .setNeutralButton(R.string.cancel, null)
        .show()
    }
  }

  /**
   * Label text built from the radius string resource, the number, then the meters string resource.
   */
  private fun getRadiusString(radius: Int) = getString(R.string.radius) + ": $radius " +
    getString(R.string.meters)

  /**
   * Step in meters for the up and down radius buttons.
   */
  private val radiusDif = 10

  /**
   * Down subtracts 10 only when the radius is at least 20 and otherwise sets it to 10, so 25 → 15
   * and 15 → 10. Up adds 10 with no upper limit.
   */
  private fun setupButtons() {
    btnRadiusUp.setOnClickListener {
      viewModel.circularRadius = viewModel.circularRadius + radiusDif
      setNewRadius()
    }
    btnRadiusDown.setOnClickListener {
      if (viewModel.circularRadius >= 20) {
        viewModel.circularRadius = viewModel.circularRadius - radiusDif
      } else {
        viewModel.circularRadius = 10
      }
      setNewRadius()
    }
    btnCircular.setOnClickListener {
      switchToCircularRefPoint()
    }
    btnPolygonal.setOnClickListener {
      switchToPolygonalRefPoint()
    }
  }

  /**
   * Builds the same label text as getRadiusString, then redraws the circle at the new radius.
   */
  private fun setNewRadius() {
    txtRadiusNumber.text = StringBuilder()
      .append(resources.getString(R.string.radius))
      .append(": ")
      .append(viewModel.circularRadius)
      .append(' ')
      .append(resources.getString(R.string.meters))
      .toString()
    removeCircular()
    bindCircularGeofence()
  }

  /**
   * Removes any existing circle first, so repeated map taps or radius changes leave a single
   * circle.
   */
  private fun bindCircularGeofence() {
    removeCircular()
    val circleOptions = CircleOptions()
      .center(viewModel.circularPoint)
      .radius(viewModel.circularRadius.toDouble())
    circularGeofence = map.addCircle(circleOptions
      .fillColor(ContextCompat.getColor(this, R.color.lightblue_semi_transparent))
      .strokeColor(ContextCompat.getColor(this, R.color.theme_lightblue))
      .strokeWidth(STROKE_WIDTH.toFloat()))
  }

  /**
   * Gives the starting center for a new POI. Without fine or coarse location permission it
   * finishes the activity, yet still returns HOME_LOCATION so onCreate can complete.
   */
  private fun systemLastLocation(): LatLng {
    if (ActivityCompat.checkSelfPermission(this,
        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
      ActivityCompat.checkSelfPermission(this,
        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      // finish() does not stop execution, so a value must still be returned.
      finish()
      return HOME_LOCATION
    }
    // Fallback order: a network fix judged better, then the GPS fix, then poisModule.lastLocation,
    // then HOME_LOCATION. getLastKnownLocation throws IllegalArgumentException for a provider the
    // device lacks, which also ends at HOME_LOCATION.
    return try {
      val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
      val gpsLocation = locationManager
        .getLastKnownLocation(LocationManager.GPS_PROVIDER)
      val coarseLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
      if (coarseLocation != null && isBetterLocation(coarseLocation, gpsLocation)) {
        LatLng(coarseLocation.latitude, coarseLocation.longitude)
      } else if (gpsLocation != null) {
        LatLng(gpsLocation.latitude, gpsLocation.longitude)
      } else {
        val moduleLocation = poisModule.lastLocation
        if (moduleLocation != null) {
          LatLng(moduleLocation.latitude, moduleLocation.longitude)
        } else {
          HOME_LOCATION
        }
      }
    } catch (e: IllegalArgumentException) {
      HOME_LOCATION
    }
  }

  /**
   * Prefers the network fix when there is no GPS fix, when it is more than 30 000 ms newer, or
   * when its accuracy radius is smaller. Example: GPS at time 0 and network at time 40 000 →
   * network wins even if it is less accurate.
   */
  private fun isBetterLocation(coarseLocation: Location, gpsLocation: Location?) =
    gpsLocation == null ||
    coarseLocation.time - gpsLocation.time > 1000 * 30 ||
      coarseLocation.accuracy < gpsLocation.accuracy

  /**
   * Enters circle mode: selects tab 0, removes the polygon overlays, draws the circle and zooms to
   * fit the radius.
   */
  private fun switchToCircularRefPoint() {
    invalidateOptionsMenu()
    tabs.getTabAt(0)?.select()
    removePolygonal()
    val circleOptions = CircleOptions()
      .center(viewModel.circularPoint)
      .radius(viewModel.circularRadius.toDouble())
    circularGeofence = map.addCircle(circleOptions
      .fillColor(ContextCompat.getColor(this, R.color.lightblue_semi_transparent))
      .strokeColor(ContextCompat.getColor(this, R.color.theme_lightblue))
      .strokeWidth(STROKE_WIDTH.toFloat()))
    // Example: radius 1000 → zoom 13.5 (see getZoomLevel).
    map.moveCamera(CameraUpdateFactory.newLatLngZoom(viewModel.circularPoint,
      getZoomLevel(viewModel.circularRadius)))
    if (radiusLayout.visibility != View.VISIBLE) {
      val fadeIn = AlphaAnimation(0f, 1f)
      fadeIn.duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
      // Visibility is set when the fade starts, so the bar is visible while it fades in.
      fadeIn.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
          radiusLayout.visibility = View.VISIBLE
        }
        override fun onAnimationRepeat(animation: Animation) {
        }
        override fun onAnimationEnd(animation: Animation) {
        }
      } )
      radiusLayout.startAnimation(fadeIn)
    }
    txtInstructions.text = getText(R.string.circular_instructions)
    viewModel.poiType = GeofenceType.CIRCULAR
  }

  /**
   * Passes the radius where diameterToZoom expects a diameter, then subtracts one more level.
   * Example: 1000 → 14.5 − 1 = 13.5; 10 → 21 − 1 = 20.
   */
  private fun getZoomLevel(radius: Int) = diameterToZoom(radius.toDouble()) - 1f

  /**
   * Enters polygon mode: selects tab 1, removes the circle, hides the radius bar and redraws the
   * vertices stored in the view model.
   */
  private fun switchToPolygonalRefPoint() {
    invalidateOptionsMenu()
    tabs.getTabAt(1)?.select()
    removeCircular()
    if (radiusLayout.visibility == View.VISIBLE) {
      val fadeOut = AlphaAnimation(1f, 0f)
      fadeOut.duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
      fadeOut.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
          radiusLayout.visibility = View.GONE
        }
        override fun onAnimationRepeat(animation: Animation) {
        }
        override fun onAnimationEnd(animation: Animation) {
        }
      })
      radiusLayout.startAnimation(fadeOut)
    }
    txtInstructions.text = getText(R.string.polygon_instructions)
    viewModel.poiType = GeofenceType.POLYGONAL
    // With vertices present, the camera fits their bounds across the full display size with 80 dp
    // padding; with none, it centers on the circle point instead.
    if (viewModel.points.isNotEmpty()) {
      val width = resources.displayMetrics.widthPixels
      val height = resources.displayMetrics.heightPixels
      // The camera does not move when bounds() yields null.
      val bounds = viewModel.points.bounds()
      if (bounds != null) {
        map.moveCamera(CameraUpdateFactory
          .newLatLngBounds(bounds, width, height, dip(80)))
      }
    } else {
      map.moveCamera(CameraUpdateFactory.newLatLngZoom(viewModel.circularPoint,
        getZoomLevel(viewModel.circularRadius)))
    }
    // Existing overlays are removed before redrawing, so markers are rebuilt from viewModel.points
    // instead of being duplicated.
    removePolygonal()
    drawMarkers(viewModel.points)
    drawPolygon(viewModel.points)
  }

  /**
   * Adds one draggable marker per point and keeps it in polygonMarkers.
   */
  private fun drawMarkers(points: List<LatLng>) = points.forEach {
    val marker = map.addMarker(createMarker(it))
    // A marker that addMarker did not return is not tracked.
    if (marker != null) {
      polygonMarkers.add(marker)
    }
  }

  private fun removeCircular() {
    circularGeofence?.remove()
    circularGeofence = null
  }

  /**
   * Clears the stored vertices along with the overlays, so the next tap starts a new polygon.
   */
  private fun resetPolygonalGeofence() {
    viewModel.points.clear()
    removePolygonal()
  }

  /**
   * Removes the fill, the outline and every vertex marker, and empties polygonMarkers.
   */
  private fun removePolygonal() {
    closedPolygon?.remove()
    closedPolygon = null
    polygonalPath?.remove()
    polygonalPath = null
    polygonMarkers.forEach {
      it.remove()
    }
    polygonMarkers.clear()
  }

  /**
   * In polygon mode a tap appends a vertex; in circle mode it moves the center and redraws the
   * circle.
   */
  override fun onMapClick(position: LatLng) {
    if (viewModel.poiType == GeofenceType.POLYGONAL ) {
      addPolygonPoint(position)
    } else if (viewModel.poiType == GeofenceType.CIRCULAR ) {
      viewModel.circularPoint = position
      bindCircularGeofence()
    }
  }

  /**
   * The marker, the view-model point and the outline are updated together, keeping polygonMarkers
   * and viewModel.points aligned.
   */
  private fun addPolygonPoint(position: LatLng) {
    val marker = map.addMarker(createMarker(position))
    if (marker != null) {
      polygonMarkers.add(marker)
    }
    viewModel.points.add(position)
    // The vertex count changed, so the next item's enabled state is checked again.
    invalidateOptionsMenu()
    drawPolygon(viewModel.points)
  }

  /**
   * Example: 2 points → 2 closed points, outline only; 3 points → 4 closed points (first
   * repeated), so the fill is drawn. With fill false, only the outline is redrawn.
   */
  private fun drawPolygon(polygons: List<LatLng>, fill: Boolean = true) {
    val closedPoints = ArrayList<LatLng>()
    closedPoints.addAll(polygons)
    // Close the outline by repeating the first vertex once there are enough points
    if (polygons.size >= 3)
      closedPoints.add(polygons[0])
    // The old fill is removed each time and only re-created when fill is requested.
    closedPolygon?.remove()
    if (fill && closedPoints.size > 3)
      closedPolygon = createPolygon(closedPoints)
    // The first call creates the polyline; later calls reuse it by setting its points.
    if (polygonalPath == null) {
      polygonalPath = createPolyline(closedPoints)
    } else {
      polygonalPath?.points = closedPoints
    }
  }

  /**
   * The stroke uses the fill's RGB with alpha 0, so only the fill shows and the polyline draws the
   * visible edge.
   */
  private fun createPolygon(closedPoints: ArrayList<LatLng>): Polygon {
    val polygonColor = ContextCompat.getColor(this, R.color.lightblue_semi_transparent)
    val polygonColorTransparent = Color.argb(0, Color.red(polygonColor),
      Color.green(polygonColor), Color.blue(polygonColor))
    return map.addPolygon(PolygonOptions()
      .addAll(closedPoints)
      .fillColor(polygonColor)
      .strokeColor(polygonColorTransparent))
  }

  /**
   * While dragging, the shape is rebuilt from marker positions with the outline only.
   */
  override fun onMarkerDragStart(marker: Marker) {
    val polygons = polygonMarkers.map { it.position }
    drawPolygon(polygons, false)
  }

  override fun onMarkerDrag(marker: Marker) {
    val polygons = polygonMarkers.map { it.position }
    drawPolygon(polygons, false)
  }

  /**
   * When the drag ends, the fill is redrawn and the view model's points are replaced with the
   * marker positions. This is the only point where a drag reaches the view model.
   */
  override fun onMarkerDragEnd(marker: Marker) {
    val polygons = polygonMarkers.map { it.position }
    drawPolygon(polygons)
    viewModel.points = polygons.toMutableList()
  }

  companion object {
    /**
     * Key used for both the intent extra and the saved-state bundle.
     */
    const val EXTRA_POI = "extra_poi"
    const val EXTRA_POI_GROUP = "extra_poi_group"
    const val IS_EDIT_MODE = "is_edit"
    const val IMAGES = "images"

    const val PICK_CONTACT_REQUEST = 0
    const val REQUEST_READ_CONTACTS = 3
    const val REQUEST_POI_GROUP = 4
    private const val STROKE_WIDTH = 3
    /**
     * Fallback center used when no permission or location fix is available.
     */
    private val HOME_LOCATION = LatLng(14.641875, -90.513662)
    const val  ENABLE_MARKERS_DRAGGING = true

    /**
     * The value passed as resultCode is used as the request code when starting this activity.
     */
    fun startForResult(context: Activity, resultCode: Int) {
      context.startActivityForResult<CreateOrEditPoiActivity>(resultCode)
    }
  }
}

/**
 * zoom = 14.5 − log2(diameter / 1000), clamped to 1..21, so each doubling lowers the zoom by one
 * level. Example: 1000 → 14.5, 2000 → 13.5, 10 → 21.14, clamped to 21.
 */
fun diameterToZoom(diameter: Double): Float {
    return min(21.0, max(1.0, 14.5 - ln(diameter / 1000) / ln(2.0))).toFloat()
}
