/*
 * Builds the list of points of interest shown for a location from the local database.
 * retrievePoisNearLocation loads the POIs whose bounds contain the point and all POI groups, then
 * fills in missing local group ids through associateLocalPoiGroupId. It then splits the POIs into
 * those whose geofence contains the location and those outside it but within MAX_DISTANCE_TO_POI.
 * Inside POIs come first, smallest area first, followed by outside POIs, nearest first. Both
 * methods switch to Dispatchers.IO.
 */
package info.obvobex.startrackwebservices.db

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import info.obvobex.formslib.utils.MapUtils
import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.startrackwebservices.forms.PoiListItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PoiRepository(
    private val dbPoiRepository: DbPoiRepository,
    private val dbPoiGroupRepository: DbPoiGroupRepository
) {

    /**
     * Changes the given POIs in place. A POI gets a group only when its localGroupId is null or
     * not positive; if no group has a matching serverId, the id is set to null. Nothing changes
     * when there are no groups.
     */
    private suspend fun associateLocalPoiGroupId(pois: List<LibraryPoi>) = withContext(Dispatchers.IO) {
        val poiGroups = dbPoiGroupRepository.getPoiGroups()
        if (!poiGroups.isNullOrEmpty()) {
            val groupsMap = poiGroups.associateBy { it.serverId }
            pois.forEach { poi ->
                val localGroupId = poi.localGroupId
                if (localGroupId == null || localGroupId <= 0L) {
                    poi.localGroupId = groupsMap[poi.serverGroupId]?.localId
                }
            }
        }
    }

    suspend fun retrievePoisNearLocation(location: LatLng): ArrayList<PoiListItem> = withContext(Dispatchers.IO) {
        val pois = dbPoiRepository.getPoisWhichBoundsContainLocation(location.latitude, location.longitude)
        val poiGroups = dbPoiGroupRepository.getPoiGroups()

        // Keyed by localId, so lookups below only succeed after the association step. If two
        // groups share a localId, the last one wins.
        val groupsMap = poiGroups.associateBy { it.localId }

        // This must run before the loop, or POIs that only carry a server group id get no group.
        associateLocalPoiGroupId(pois)

        val insideGeofencePois = ArrayList<PoiListItem>()
        val outsideGeofencePois = ArrayList<PoiListItem>()
        for (poi in pois) {
            val poiGroup = poi.localGroupId?.let { groupsMap[it] }
            if (MapUtils.isInsideGeofence(location, poi)) {
                // A distance of 0 marks POIs whose geofence contains the location.
                insideGeofencePois.add(PoiListItem(poi, 0, poiGroup))

            } else {
                // Measured to the closest point of the POI's shape and truncated to whole meters,
                // so 100.9 m becomes 100 and is still kept.
                val distance = SphericalUtil.computeDistanceBetween(location, MapUtils.getClosestPointPoi(location, poi)).toInt()
                if (distance <= MAX_DISTANCE_TO_POI) {
                    outsideGeofencePois.add(PoiListItem(poi, distance, poiGroup))
                }
            }
        }

        //Sort pois by area and then by distance:
        val sortedPois = ArrayList<PoiListItem>()
        sortedPois.addAll(insideGeofencePois.sortedBy { it.poi.area })
        sortedPois.addAll(outsideGeofencePois.sortedBy { it.distance })

        sortedPois
    }

    companion object {
        private const val MAX_DISTANCE_TO_POI = 100 // from Poi edge border, in meters.
    }
}
