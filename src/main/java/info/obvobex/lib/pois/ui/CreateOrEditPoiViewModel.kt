/*
 * Holds the editable form state for one point of interest, either a circle (center and radius) or
 * a polygon (vertex list), and converts it to and from a Poi. setStateFromPoi fills the fields
 * from an existing Poi, and generatePoi builds a Poi from the current fields plus the selected
 * poiGroup. storePoiAsync calls generatePoi, checks for duplicates on new points, inserts the Poi,
 * then saves the images under the returned local id. While points is empty, circularPoint must be
 * assigned before generatePoi runs, or the lateinit access throws.
 */
package info.obvobex.lib.pois.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil

import info.obvobex.lib.pois.api.ApiPoiRepository
import info.obvobex.lib.pois.data.PoiRepository
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.lib.pois.models.PoiImage

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CreateOrEditPoiViewModel(
    private val apiPoiRepository: ApiPoiRepository,
    private val poiRepository: PoiRepository,
    private val useAsAddress: Boolean
) : ViewModel() {

    // state
    lateinit var circularPoint: LatLng
    var hasGroup = false
    var isEditMode = false
    var poiGroup: PoiGroup? = null
    var needsGroup: Boolean = true

    // initial state
    var poiType: GeofenceType = GeofenceType.CIRCULAR

    // generic props
    var id: Long = -1
    var localId: Long = 0 // poi id on DB, if locally edited
    var name: String = ""
    var contact: String = ""
    var remoteId: String = ""

    /**
     * Filled by setStateFromPoi from serverGroupId, with -1 when absent, but generatePoi takes
     * group ids from poiGroup instead.
     */
    var groupId: Long = -1

    // circular geofence props
    var circularRadius: Int = 30

    var localGroupId: Long = -1
    var points: MutableList<LatLng> = mutableListOf()
    /**
     * Being a set, adding an image equal to one already held keeps a single copy.
     */
    var images: MutableSet<PoiImage> = mutableSetOf()

    /**
     * The read runs on the IO dispatcher and the results are added on the scope's main dispatcher.
     * Existing entries are not cleared, so a second call merges images from another POI.
     */
    fun loadImagesForPoi(localPoiId: Long) {
        viewModelScope.launch {
            val imagesFromDb = withContext(Dispatchers.IO) {
                apiPoiRepository.imagesFromDb(localPoiId)
            }
            images.addAll(imagesFromDb)
        }
    }

    /**
     * The Poi row is written before the images because each image needs the local id that
     * insertPoi returns. The duplicate check runs only when poi.isNewPoint() is true. The caller
     * awaits the Deferred to get Success, Duplicate or Error.
     */
    fun storePoiAsync(): Deferred<StorePoiResult> =
        viewModelScope.async {
            val poi = generatePoi()
            withContext(Dispatchers.IO) {
                // check for duplicate
                if (poi.isNewPoint() && !isNewPoiAllowed(poi)) return@withContext StorePoiResult.Duplicate
                // 1. insert or replace POI on Room
                val poiId = poiRepository.insertPoi(poi)

                // A -1 insert result is treated as failure, and images are skipped so none point
                // at a missing row.
                if (poiId == -1L) return@withContext StorePoiResult.Error

                // 2. insert or update images
                poiRepository.insertPoiImageIfNotExist(images.map { image ->
                    image.copy(
                        localPoiId = poiId,
                        poiId = poi.serverId ?: -1
                    )
                }
                )

                // 3. return success result
                StorePoiResult.Success(poi, poiGroup)
            }
        }

    /**
     * Passes the center, local id, name and both group ids, and returns the repository's verdict
     * unchanged.
     */
    private suspend fun isNewPoiAllowed(poi: Poi): Boolean =
        withContext(Dispatchers.IO) {
            poiRepository.areParamsValidForNewPoi(
                LatLng(
                    poi.latitude,
                    poi.longitude
                ), poi.localId, poi.name, poi.localGroupId, poi.serverGroupId
            )
        }

    /**
     * Circles always pass. A polygon needs at least three vertices, so two points return false.
     */
    fun isValidToGoNext() =
        poiType != GeofenceType.POLYGONAL || points.size >= 3

    fun setStateFromPoi(poi: Poi) {
        poiType = if (poi.isRound) GeofenceType.CIRCULAR else GeofenceType.POLYGONAL
        poi.generateVertices().also { vertices ->
            when (poiType) {
                GeofenceType.CIRCULAR -> {
                    circularPoint = LatLng(poi.latitude, poi.longitude)
                    poi.radius.toInt().also {
                        // Radii under 10 fall back to 30 after truncation. For example, 5.7
                        // becomes 5 and then 30, while 12.9 becomes 12.
                        circularRadius = if (it >= 10) it else 30
                    }
                    // Clearing the points stops generatePoi from taking the center from stale
                    // polygon vertices.
                    points = mutableListOf()
                }

                GeofenceType.POLYGONAL -> {
                    // Uses the center of the vertices' bounding box. When there are no vertices,
                    // bounds() is null and the stored latitude and longitude are used.
                    vertices.bounds()?.center.also {
                        circularPoint =
                            it ?: LatLng(poi.latitude, poi.longitude)
                    }
                    circularRadius = 30
                    points = vertices.toMutableList()
                }
            }
        }
        // general details
        contact = poi.contact ?: ""
        // group details
        groupId = poi.serverGroupId ?: -1
        // Falls back to 0 here, although the field's default is -1.
        localGroupId = poi.localGroupId ?: 0

        // poi details
        name = poi.name
        id = poi.serverId ?: -1
        localId = poi.localId
        // An empty string stands for "no remote id"; generatePoi turns it back into null.
        remoteId = poi.remoteId ?: ""
    }

    /**
     * Circles get an empty corners string and an area of πr². Polygons get radius 0.0, a corners
     * string and SphericalUtil's spherical area in square meters. Group ids are null when no
     * poiGroup is selected.
     */
    fun generatePoi(): Poi {
        // center of the polygon vertices, or the circle point when there are none
        val center: LatLng = points.bounds()?.center ?: circularPoint

        return when (poiType) {
            GeofenceType.CIRCULAR ->
                Poi(
                    localId,
                    id,
                    name,
                    center.latitude,
                    center.longitude,
                    circularRadius.toDouble(),
                    true,
                    poiGroup?.localId,
                    poiGroup?.serverId,
                    "",
                    calculateCircleArea(circularRadius),
                    if (remoteId.isEmpty()) null else remoteId,
                    contact.trim(),
                    useAsAddress
                )

            GeofenceType.POLYGONAL ->
                Poi(
                    localId,
                    id,
                    name,
                    center.latitude,
                    center.longitude,
                    0.0,
                    false,
                    poiGroup?.localId,
                    poiGroup?.serverId,
                    generateCornersString(points),
                    SphericalUtil.computeArea(points),
                    if (remoteId.isEmpty()) null else remoteId,
                    contact.trim(),
                    useAsAddress
                )
        }
    }
}
