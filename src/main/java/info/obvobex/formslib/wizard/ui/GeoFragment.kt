/*
 * Records the device location as a form answer once a fix is accurate enough and lies inside the
 * areas the question's validation allows. When the view is created it shows the question text and
 * loads the referenced POIs and POI groups off the main thread for display. It then either shows
 * an existing answer or asks the hosting activity for location updates. Each fix is filtered by
 * accuracy, then checked against bounding boxes and POI geofences on an IO thread; a pass stores
 * the answer and stops updates. onInitialised requires the activity to implement
 * LocationUpdatesHandler, and onDestroy cancels both coroutine jobs.
 */
package info.obvobex.formslib.wizard.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.utils.MapUtils
import info.obvobex.formslib.wizard.model.SimpleLocationListener
import info.obvobex.lib.pois.PoisModule
import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.interfaces.LibraryPoiGroup

import java.util.LinkedList

import kotlinx.android.synthetic.main.fragment_page_geo.*
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource

class GeoFragment : BaseFragment(), SimpleLocationListener {

    /**
     * Each background task has its own Job, so onDestroy can cancel pending work. The scopes run
     * on Main, so results can update views directly.
     */
    private val loadPoisAndPoiGroupsJob: CompletableJob = Job()
    private val loadPoisAndPoiGroupsScope = CoroutineScope(Dispatchers.Main + loadPoisAndPoiGroupsJob)
    private val checkGeoJob: CompletableJob = Job()
    private val checkGeoScope = CoroutineScope(Dispatchers.Main + checkGeoJob)
    /**
     * These three lists are replaced as a whole with the loader's result. hiddenPoiGroups holds
     * the groups of individually listed POIs; it is used only to tint their icons and never
     * becomes a row of its own.
     */
    private val pois: LinkedList<LibraryPoi> = LinkedList()
    private val poiGroups: LinkedList<LibraryPoiGroup> = LinkedList()
    private val hiddenPoiGroups: LinkedList<LibraryPoiGroup> = LinkedList()

    override fun getItemViewId(): Int = R.layout.fragment_page_geo

    /**
     * Implemented by the host activity. The fragment registers itself as listener before starting
     * updates and clears the listener after stopping them.
     */
    interface LocationUpdatesHandler {
        fun setLocationListener(locationListener: SimpleLocationListener?)
        fun startLocationUpdates()
        fun stopLocationUpdates()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(android.R.id.title).apply {
            text = question.text
            movementMethod = ScrollingMovementMethod()
        }

        val poiIds = question.validation?.poiIds
        val poiGroupIds = question.validation?.poiGroupIds
        // The POI list layout stays visible only if at least one POI id or group id is configured;
        // null and empty lists both count as none.
        if (poiIds?.isNotEmpty()==true || poiGroupIds?.isNotEmpty()==true)
            loadAndShowPoisAndPoiGroupsAsync(poiIds, poiGroupIds)
        else poisAndPoiGroupsLayout.visibility = View.GONE

        // A non-blank saved answer counts as already valid, so no updates start. showCheckResult
        // still re-stores it and calls stopLocationUpdates.
        if (!responseValue.isNullOrBlank()) {
            textViewLocationStatus.textResource = R.string.geo_status_found
            progressBar.visibility = View.GONE
            showCheckResult(true, responseValue)
        } else {
            textViewLocationStatus.textResource = R.string.geo_status_searching
            progressBar.visibility = View.VISIBLE
            startLocationUpdates()
        }


    }

    private fun loadAndShowPoisAndPoiGroupsAsync(poiIds: ArrayList<Long>?, poiGroupIds: ArrayList<Long>?) {
        loadPoisAndPoiGroupsScope.launch {
            val result = withContext(Dispatchers.IO) {

                val localPois = LinkedList<LibraryPoi>()
                val localPoiGroups = LinkedList<LibraryPoiGroup>()
                val localHiddenPoisGroups = LinkedList<LibraryPoiGroup>()

                // requireActivity runs on the IO thread and throws if the fragment has been
                // detached by then.
                val application = requireActivity().application

                // Without PoisModule, the three empty lists are returned, so no rows are added.
                if (application !is PoisModule) {
                    Log.w("POIS_MODULE", "application class must implement PoiModuleDaos")
                    return@withContext Triple(localPois, localPoiGroups, localHiddenPoisGroups)
                }

                val poisRepo = application.poiRepository
                val poiGroupsRepo = application.poiGroupRepository

                if (!poiGroupIds.isNullOrEmpty()) {
                    localPoiGroups.addAll(poiGroupsRepo.getPoiGroupsFromServerIds(poiGroupIds.toList()))
                }

                if (poiIds != null) {
                    localPois.addAll(
                        poisRepo.getPoisFromServerIds(poiIds)
                    )

                    // Looks up each POI's group by its local and server group id. Two POIs in the
                    // same group add that group twice; this is harmless because colouring uses
                    // only the first match.
                    for (poi in localPois) {
                        val localPoiGroup =
                            poiGroupsRepo.getPoiGroup(poi.localGroupId, poi.serverGroupId)
                        if (localPoiGroup != null) {
                            localHiddenPoisGroups.add(localPoiGroup)
                        }
                    }
                }
                return@withContext Triple(localPois, localPoiGroups, localHiddenPoisGroups)
            }

            // Back on Main after the IO block, so replacing the lists and inflating rows happens
            // on the UI thread.
            pois.clear()
            pois.addAll(result.first)
            poiGroups.clear()
            poiGroups.addAll(result.second)
            hiddenPoiGroups.clear()
            hiddenPoiGroups.addAll(result.third)

            showPoisAndPoiGroups()
        }
    }

    /**
     * Group rows come first, with a tack icon tinted by the group's color. POI rows follow. Rows
     * are appended to the layout and never removed. Color.parseColor throws
     * IllegalArgumentException for an unparsable color string.
     */
    private fun showPoisAndPoiGroups() {
        for (poiGroup in poiGroups) {
            val layoutPoiGroup = View.inflate(requireContext(), R.layout.item_poi, null)
            layoutPoiGroup.findViewById<TextView>(R.id.txtName).text = poiGroup.name
            layoutPoiGroup.findViewById<AppCompatImageView>(R.id.imgIcon).setImageResource(R.drawable.ic_tacks)
            layoutPoiGroup.findViewById<AppCompatImageView>(R.id.imgIcon).setColorFilter(Color.parseColor(poiGroup.color))

            poisAndPoiGroupsLayout.addView(layoutPoiGroup)
        }

        for (poi in pois) {
            val layoutPoi = View.inflate(requireContext(), R.layout.item_poi, null)
            layoutPoi.findViewById<TextView>(R.id.txtName).text = poi.name

            // Matched by localId only. A POI whose group was not found keeps the layout's default,
            // untinted icon.
            val foundPoiGroup = hiddenPoiGroups.firstOrNull { it.localId == poi.localGroupId }
            if (foundPoiGroup != null)
                layoutPoi.findViewById<AppCompatImageView>(R.id.imgIcon).setColorFilter(Color.parseColor(foundPoiGroup.color))

            poisAndPoiGroupsLayout.addView(layoutPoi)
        }
    }

    /**
     * Fails fast with ClassCastException if the host activity cannot deliver location updates.
     */
    override fun onInitialised() {
        if (activity !is LocationUpdatesHandler)
            throw ClassCastException("Activity must implement LocationUpdatesHandler")
        mLocationHandler = activity as LocationUpdatesHandler
    }

    override fun onDestroy() {
        loadPoisAndPoiGroupsJob.cancel()
        checkGeoJob.cancel()

        super.onDestroy()
    }

    private var mLocationHandler: LocationUpdatesHandler? = null

    /**
     * Null fixes are ignored, and updates keep running.
     */
    override fun onLocationChanged(location: Location?) {
        if (location != null) {
            Log.d("FORM_LOCATION", location.toString())
            // maxError defaults to 50 and is raised to at least 10. Example: a configured 5
            // becomes 10, and a fix with accuracy 12 fails, showing "10 m". Updates continue, so a
            // later, sharper fix can still pass.
            var maxError = question.validation?.maxError ?: 50
            if (maxError <= 10) maxError = 10
            if (location.accuracy <= maxError) {
                checkIfLocationIsInsideValidAreas(location)
            } else { // Min accuracy not reached
                textViewLocationStatus.text =
                    getString(R.string.error_exceeds_max, "$maxError m")
                textViewLocationStatus
                    .textColor = ContextCompat.getColor(requireContext(), R.color.failure)
            }
        }
    }

    private fun checkIfLocationIsInsideValidAreas(location: Location) {
        // The stored answer has the form "latitude,longitude,accuracy", e.g. "52.1,4.3,8.0".
        val valueStr = "${location.latitude},${location.longitude},${location.accuracy}"

        val latLngBounds = question.validation?.latLngBounds ?: ArrayList()
        val poiIds = question.validation?.poiIds ?: ArrayList()
        val poiGroupIds = question.validation?.poiGroupIds ?: ArrayList()

        // With no area restrictions, any sufficiently accurate fix passes at once.
        if (latLngBounds.isEmpty() && poiIds.isEmpty() && poiGroupIds.isEmpty())
            showCheckResult(true, valueStr)
        else {
            textViewLocationStatus?.setText(R.string.evaluating_location)
            // Each qualifying fix launches its own check. They are not serialized, so whichever
            // finishes last sets the displayed status.
            checkGeoScope.launch {
                val isInside = withContext(Dispatchers.IO) {
                    // Bounds are checked first, which skips the repository query on a hit. A null
                    // from getPois (no PoisModule) counts as outside.
                    if (isInsideBounds(location, latLngBounds))
                        true
                    else getPois(location, poiIds, poiGroupIds)?.let { pois ->
                        isLocationInRangeOfPois(location, pois)
                    } ?: false
                }

                showCheckResult(isInside, valueStr)
            }
        }
    }

    /**
     * Returns whatever the repository query yields for this point and these ids. The result is
     * then filtered again by isLocationInRangeOfPois.
     */
    private suspend fun getPois(location: Location, poiIds: ArrayList<Long>, poiGroupIds: ArrayList<Long>): List<LibraryPoi>? {
        val application = requireActivity().application

        if (application is PoisModule) {
            return application.poiRepository.getPoisContainingLocationByIdsOrGroupIds(
                location.latitude, location.longitude, poiIds, poiGroupIds
            )
        } else Log.w("POIS_MODULE", "application class must implement PoiModuleDaos")
        return null
    }

    /**
     * Only a pass stores the response and stops updates. A failure leaves updates running, so a
     * later fix can still succeed.
     */
    private fun showCheckResult(locationValidated: Boolean, valueStr: String?) {
        if (locationValidated) {
            textViewLocationStatus.text = getText(R.string.location_is_valid)
            textViewLocationStatus
                .textColor = ContextCompat.getColor(requireContext(), R.color.success)

            setResponse(valueStr)
            stopLocationUpdates()
        } else {
            textViewLocationStatus.text = getText(R.string.not_inside_areas)
            textViewLocationStatus
                .textColor = ContextCompat.getColor(requireContext(), R.color.failure)
        }
    }

    /**
     * A POI counts if the point is inside its geofence or less than ERROR_MARGIN away from it. The
     * first such POI ends the search, and an empty list yields false.
     */
    private fun isLocationInRangeOfPois(location: Location, pois: List<LibraryPoi>) : Boolean {
        for (poi in pois) {
            val latLng = LatLng(location.latitude, location.longitude)
            if (MapUtils.isInsideGeofence(latLng, poi) ||
                MapUtils.shortestDistanceToGeofence(latLng, poi) < ERROR_MARGIN) {
                return true
            }
        }
        return false
    }

    /**
     * True as soon as any box contains the point. An empty list yields false.
     */
    private fun isInsideBounds(location: Location, areas: ArrayList<LatLngBounds>) : Boolean {
        for (bound in areas) {
            val latLng = LatLng(location.latitude, location.longitude)
            if (bound.contains(latLng))
                return true
        }
        return false
    }

    /**
     * When permission is refused, updates are requested again only for required questions.
     * Optional questions stay without a location.
     */
    override fun permissionNotGranted() {
        if (question.required) {
            startLocationUpdates()
        }
    }

    /**
     * Before onInitialised, mLocationHandler is null, so only the progress bar changes. The safe
     * call on progressBar tolerates a view that is already gone.
     */
    private fun startLocationUpdates() {
        mLocationHandler?.setLocationListener(this)
        mLocationHandler?.startLocationUpdates()
        progressBar?.visibility = View.VISIBLE
    }

    /**
     * Updates are stopped before the listener is cleared, so no callback arrives between the two
     * calls.
     */
    private fun stopLocationUpdates() {
        mLocationHandler?.stopLocationUpdates()
        mLocationHandler?.setLocationListener(null)
        progressBar?.visibility = View.GONE
    }

    override fun onDestroyView() {
        // Without the permission no updates run, and stopping would ask for it again.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            stopLocationUpdates()
        }
        super.onDestroyView()
    }

    companion object {
        /**
         * Both factories rely on withKey and forQuestion returning the same instance, which is
         * then cast back to GeoFragment.
         */
        fun create(key: String): GeoFragment {
            return GeoFragment().withKey(key) as GeoFragment
        }

        fun create(question: QuestionDef): GeoFragment {
            return GeoFragment().forQuestion(question) as GeoFragment
        }

        /**
         * Compared against MapUtils.shortestDistanceToGeofence, so it is in that method's distance
         * unit.
         */
        private const val ERROR_MARGIN = 50.0
    }
}
