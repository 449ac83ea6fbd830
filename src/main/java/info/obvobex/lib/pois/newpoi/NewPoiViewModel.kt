package info.obvobex.lib.pois.newpoi

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import info.obvobex.lib.pois.data.PoiGroupRepository
import info.obvobex.lib.pois.data.PoiRepository
import info.obvobex.lib.pois.data.PoisJsonSchemaRepository
import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.lib.pois.models.PoiImage
import info.obvobex.lib.pois.models.PoiJsonSchema
import info.obvobex.lib.pois.ui.StorePoiResult
import info.obvobex.lib.pois.utils.MapUtils
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.maps.android.SphericalUtil
import info.obvobex.lib.pois.ui.bounds
import info.obvobex.lib.pois.ui.calculateCircleArea

/**
 * ViewModel for creating a new Poi.
 * Manages the state of the new Poi, including its vertices, radius, and selected type.
 * It coordinates with PoiGroupRepository to fetch the associated PoiGroup.
 */
class NewPoiViewModel(
        internal val poiRepository: PoiRepository,
        private val poiGroupRepository: PoiGroupRepository,
        private val poisJsonSchemaRepository: PoisJsonSchemaRepository,
        private val useAsAddress: Boolean
) : ViewModel() {
    /**
     * The var fields and mutable collections are changed in place, so copy() shares the same
     * vertices, customFields and images instances with the previous state.
     */
    data class PoiState(
            val localId: Long = -1L,
            val id: Long? = null,
            val name: String = "",
            val contact: String = "",
            var isRound: Boolean = true,
            var center: LatLng = LatLng(0.0, 0.0),
            var radius: Double = 30.0,
            var remoteId: String = "",
            val vertices: MutableList<LatLng> = mutableListOf(),
            val customFields: MutableMap<String, String> = mutableMapOf(),
            val images: MutableList<PoiImage> = mutableListOf(),
            var selfIntersections: List<LatLng> = emptyList()
    )

    internal var originalRemoteId: String? = null

    /** Holds the current state of the Poi being created. */
    var poiState = PoiState()

    private val _validRemoteId = MutableLiveData<Boolean>(true)
    /** LiveData indicating if the entered remote ID is valid. */
    val validRemoteId: LiveData<Boolean> get() = _validRemoteId

    /** Was data was loaded from a bundle? */
    var poiLoadedFromBundle = false

    // LiveData for the PoiGroup that the new Poi will be associated with.
    private val _poiGroup = MutableLiveData<PoiGroup?>(null)
    /** LiveData for the PoiGroup associated with the new Poi. */
    val poiGroup: LiveData<PoiGroup?> get() = _poiGroup

    // LiveData for the Json schema describing the optional custom fields of a Poi
    private val _jsonSchema = MutableLiveData<PoiJsonSchema?>()
    /** LiveData for the Json schema of the pois */
    val jsonSchema: LiveData<PoiJsonSchema?> get() = _jsonSchema

    // LiveData for the current radius if the Poi is a circle.
    private val _currentRadius = MutableLiveData<Double>(30.0)
    /** LiveData for the current radius if the Poi is a circle. */
    val currentRadius: LiveData<Double> get() = _currentRadius

    // LiveData for the current list of vertices if the Poi is a polygon.
    private val _currentVertices = MutableLiveData<List<LatLng>>(emptyList())
    /** LiveData for the current list of vertices if the Poi is a polygon. */
    val currentVertices: LiveData<List<LatLng>> get() = _currentVertices

    // LiveData for the currently selected Poi type (Circle or Polygon).
    private val _selectedType = MutableLiveData(PoiType.Circle)
    /** LiveData for the currently selected Poi type. */
    val selectedType: LiveData<PoiType> get() = _selectedType

    // LiveData to control the visibility of the button to reset polygon vertices.
    private val _showResetPolygonButton = MutableLiveData<Boolean>(false)
    /** LiveData to control the visibility of the polygon reset button. */
    val showResetButton: LiveData<Boolean> get() = _showResetPolygonButton

    // LiveData to indicate if an ongoing operation (like saving or fetching data) is in progress.
    private val _isLoading = MutableLiveData(false)
    /** LiveData to indicate if an operation is in progress, e.g., for showing a loading spinner. */
    val isLoading: LiveData<Boolean> get() = _isLoading

    // LiveData for the list of images added to the Poi.
    private val _images = MutableLiveData<List<PoiImage>>(emptyList())
    val images: LiveData<List<PoiImage>> get() = _images

    /** New POIs are only created if the user provides minimum required data */
    private val _showContinueButton = MutableLiveData(true)
    val showContinueButton: LiveData<Boolean> get() = _showContinueButton

    /**
     * Sets the associated PoiGroup for the new Poi.
     * @param poiGroup The [PoiGroup] to associate.
     */
    fun setPoiGroup(poiGroup: PoiGroup) {
        _poiGroup.value = poiGroup
    }

    /**
     * Sets the name of the Poi.
     * @param name The name entered by the user.
     */
    fun setName(name: String) {
        poiState = poiState.copy(name = name)
    }

    /**
     * Sets the radius if the Poi is a circle.
     * @param radius The new radius.
     */
    fun setRadius(radius: Double) {
        poiState.radius = radius
        _currentRadius.value = radius
    }

    /**
     * Sets the coordinates for the center of the Poi.
     * @param center The new center [LatLng].
     */
    fun setCoordinates(center: LatLng) {
        poiState.center = center
    }

    private fun loadImagesForPoi(localPoiId: Long) {
        viewModelScope.launch {
            val images = withContext(Dispatchers.IO) {
                poiRepository.getImagesForPoi(localPoiId)
            }
            // The images are appended to poiState.images, which is shared with storePoiAsync. A
            // second load for the same Poi adds them again, while _images only holds this batch.
            poiState.images.addAll(images)
            _images.value = images
        }
    }

    fun loadJsonSchema() {
        viewModelScope.launch {
            val jsonSchemaResponse = withContext(Dispatchers.IO) {
                poisJsonSchemaRepository.fetchPoisJsonSchema()
            }
            _jsonSchema.value = jsonSchemaResponse
        }
    }

    /**
     * Sets the remoteId for the new Poi.
     * A blank remoteId is always valid.
     */
    fun setRemoteId(newRemoteId: String) {
        // The state is updated at once, but validity arrives later. Validation results from an
        // earlier, slower request can overwrite those of a newer one.
        poiState.remoteId = newRemoteId
        if(newRemoteId.isBlank()) _validRemoteId.value = true
        else viewModelScope.launch {
            val valid = withContext(Dispatchers.IO) {
                validateRemoteId(poiRepository, newRemoteId)
            }
            _validRemoteId.value = valid
        }
    }

    /**
     * Asynchronously stores the new Poi created from the current state.
     */
    fun storePoiAsync(): Deferred<StorePoiResult> = viewModelScope.async {
        // This runs on the main dispatcher because LiveData.value may only be set from the main
        // thread. The repository calls below switch to IO.
        _isLoading.value = true

        val poiGroup = withContext(Dispatchers.IO) {
            poiGroupRepository.getPoiGroup(
                poiGroupLocalId = _poiGroup.value?.localId,
                poiGroupServerId = _poiGroup.value?.serverId
            )
        }
        // This returns before _isLoading is reset, so the loading indicator stays on when no group
        // is found.
        poiGroup ?: return@async StorePoiResult.Error // If no group, cannot store

        val poiToStore = poiState.toPoi(poiGroup, useAsAddress)

        // The lookup runs before the -1 check, so a failed store falls back to poiToStore, but the
        // -1 check still returns Error before any image is written.
        val storedPoi = withContext(Dispatchers.IO) {
            // Check for double entries
            if (!isNewPoiAllowed(poiToStore)) return@withContext StorePoiResult.Duplicate

            val localId = poiRepository.storePoi(poiToStore)

            val newPoi = poiRepository.getPoiByIds(localId, null) ?: poiToStore

            if (localId == -1L) return@withContext StorePoiResult.Error

            // Images are re-keyed to the new local id. A missing server id is written as -1,
            // because the Poi may not have been synced yet.
            val imagesToInsert = poiState.images.map {
                it.copy(localPoiId = localId, poiId = newPoi.serverId ?: -1)
            }
            poiRepository.insertPoiImageIfNotExist(imagesToInsert)

            StorePoiResult.Success(newPoi, _poiGroup.value)
        }
        _isLoading.value = false
        storedPoi
    }

    /**
     * This switches to IO so the duplicate check can be awaited from any dispatcher.
     */
    internal suspend fun isNewPoiAllowed(referencePoint: Poi): Boolean = withContext(Dispatchers.IO) {
        checkNewPoiAllowed(referencePoint, this@NewPoiViewModel)
    }

    /**
     * Sets the state of the ViewModel based on an existing Poi.
     */
    fun setStateFromPoi(poi: Poi, loadImages: Boolean = true) {
        // Only polygons have vertices. Circles are described by center and radius alone.
        val vertices = if (!poi.isRound) poi.generateVertices().toMutableList() else mutableListOf()

        val selfIntersections = if (!poi.isRound) {
            MapUtils.findSelfIntersection(vertices)
        } else {
            emptyList()
        }

        // copy keeps the current images list, so images loaded for an earlier Poi stay unless
        // loadImages triggers a fresh load that appends to them.
        poiState = poiState.copy(
            localId = poi.localId,
            id = poi.serverId,
            name = poi.name,
            contact = poi.contact ?: "",
            isRound = poi.isRound,
            center = LatLng(poi.latitude, poi.longitude),
            radius = poi.radius,
            remoteId = poi.remoteId ?: "",
            vertices = vertices,
            customFields = poi.customFields.toMutableMap(),
            selfIntersections = selfIntersections
        )
        // The loaded remoteId is kept apart from poiState.remoteId, which setRemoteId overwrites
        // as the user edits.
        originalRemoteId = poi.remoteId
        // This is called after poiState is replaced, so the remoteId validation sees the loaded
        // value. A blank id marks itself valid at once, while a non-blank id stays at its previous
        // validity until the IO check finishes.
        setRemoteId(poi.remoteId ?: "")
        _selectedType.value = if (poi.isRound) PoiType.Circle else PoiType.Polygon
        _currentRadius.value = poi.radius
        _currentVertices.value = vertices
        toggleResetButton(true)
        checkContinueButtonVisibility()
        _isLoading.value = false
        loadPoiGroup(poi.localGroupId, poi.serverGroupId)
        loadJsonSchema()
        if (loadImages) loadImagesForPoi(poi.localId)
        poiLoadedFromBundle = true
    }

    private fun loadPoiGroup(poiGroupLocalId: Long?, poiGroupServerId: Long?) {
        viewModelScope.launch {
            val poiGroup = withContext(Dispatchers.IO) {
                poiGroupRepository.getPoiGroup(poiGroupLocalId, poiGroupServerId)
            }
            _poiGroup.value = poiGroup
        }
    }

    /**
     * Validates the current state of the Poi being created.
     */
    internal fun validatePoi(): PoiValidationResult {
        return when {
            // A null value, before any check has finished, also counts as invalid.
            _validRemoteId.value != true -> PoiValidationResult.InvalidRemoteId
            _poiGroup.value == null -> PoiValidationResult.NoGroupAssigned
            poiState.name.trim().isEmpty() -> PoiValidationResult.NoName
            // At least 3 vertices are needed to enclose an area. Circles skip this and the
            // self-intersection check below, even if stale vertices remain.
            !poiState.isRound && poiState.vertices.size < 3 -> PoiValidationResult.MissingVertices
            // The filter is evaluated twice, once to test and once to build the result. Both use
            // the same state, so they agree.
            requiredAndUnsetCustomFields().isNotEmpty() -> PoiValidationResult.InvalidCustomFields(requiredAndUnsetCustomFields())
            !poiState.isRound && poiState.selfIntersections.isNotEmpty() -> PoiValidationResult.SelfIntersectionInVertices(poiState.selfIntersections)
            else -> PoiValidationResult.Success
        }
    }

    /**
     * Without a loaded schema, no custom field counts as required.
     */
    private fun requiredAndUnsetCustomFields(): List<String> {
        return _jsonSchema.value?.required?.filter { required ->
            poiState.customFields[required].isNullOrBlank()
        } ?: emptyList()
    }

    /**
     * Adds a vertex to the list of polygon vertices.
     * Also updates the button visibility.
     * @param point The [LatLng] of the vertex to add.
     */
    fun addVertex(point: LatLng) {
        poiState.vertices.add(point)
        poiState.selfIntersections = MapUtils.findSelfIntersection(poiState.vertices)
        val currentVertices = _currentVertices.value
        // A new list is built instead of mutating the current one, so observers receive a distinct
        // value.
        if (currentVertices?.isNotEmpty() == true) {
            _currentVertices.value = currentVertices + listOf(point)
        } else {
            _currentVertices.value = listOf(point)
        }
        toggleResetButton(true)
        checkContinueButtonVisibility()
    }

    /**
     * Sets the complete list of vertices for the polygon.
     * Also updates the button visibility.
     * @param points The list of [LatLng] vertices.
     */
    fun setVertices(points: List<LatLng>) {
        Log.d("NewPoiViewModel", "setVertices: $points")
        poiState.vertices.clear()
        poiState.vertices.addAll(points)
        poiState.selfIntersections = MapUtils.findSelfIntersection(poiState.vertices)
        _currentVertices.value = points
        if (poiState.selfIntersections.isNotEmpty()) Log.w("NewPoiViewModel", "intersections: ${poiState.selfIntersections}")
        // An empty list leaves the reset and continue buttons as they were, unlike removeVertices,
        // which hides them.
        if (points.isNotEmpty()) {
            toggleResetButton(true)
            checkContinueButtonVisibility()
        }
    }

    /**
     * Removes all vertices from the polygon being created.
     * Also updates the button visibility.
     */
    fun removeVertices() {
        poiState.vertices.clear()
        poiState.selfIntersections = emptyList()
        _currentVertices.value = emptyList()
        toggleResetButton(false)
        checkContinueButtonVisibility()
    }

    /**
     * Sets the currently selected Poi type.
     * Also updates the button visibility.
     * @param selectedType The selected [PoiType].
     */
    fun setSelectedType(selectedType: PoiType) {
        val isRound = selectedType == PoiType.Circle
        poiState.isRound = isRound
        _selectedType.value = selectedType
        if (isRound) {
            toggleResetButton(false)
        } else {
            // Switching to a polygon only ever shows the reset button. It is never hidden here,
            // even when there are no vertices.
            val currentVerticesSize = _currentVertices.value?.size
            if (currentVerticesSize != null && currentVerticesSize > 0) {
                toggleResetButton(true)
            }
        }
        checkContinueButtonVisibility()
    }

    /**
     * Updates the visibility of the button to reset polygon vertices.
     */
    private fun toggleResetButton(visible: Boolean) {
        // The value is written only when it is currently the opposite, so observers are not
        // notified of unchanged values. While the value is still null, nothing is set.
        if (_showResetPolygonButton.value == !visible) _showResetPolygonButton.value = visible
    }

    /**
     * Checks the visibility of the continue button.
     */
    private fun checkContinueButtonVisibility() {
        // Circles can always continue. Polygons need at least 3 vertices and no self
        // intersections.
        if (poiState.isRound) toggleContinueButton(true)
        else if (poiState.vertices.size < 3) toggleContinueButton(false)
        else if (poiState.selfIntersections.isEmpty()) toggleContinueButton(true)
        else {
            Log.w("NewPointViewModel", "Vertices with self intersections: ${poiState.selfIntersections}")
            toggleContinueButton(false)
        }
    }

    /**
     * Updates the visibility of the button to confirm a section e.g. to
     * get to the name input after confirming the coordinates
     */
    private fun toggleContinueButton(visible: Boolean) {
        // This uses the same change-only write as toggleResetButton, to avoid redundant
        // notifications.
        if (_showContinueButton.value == !visible) _showContinueButton.value = visible
    }

    /**
     * Sets the list of images associated with the Poi.
     * @param images A list of [PoiImage]s.
     */
    fun setImages(images: List<PoiImage>) {
        // The images are copied into a new mutable list so later edits to poiState.images do not
        // change the caller's list.
        poiState = poiState.copy(images = images.toMutableList())
        _images.value = images
    }

    /**
     * Removes an image from the list of images associated with the Poi.
     * @param position The index of the image to remove.
     */
    fun removeImageAt(position: Int) {
        // This edits the observable list and poiState.images, which storePoiAsync stores from.
        val currentImages = _images.value
        if (currentImages != null && position >= 0 && position < currentImages.size) {
            val updatedList = currentImages.toMutableList()
            updatedList.removeAt(position)
            poiState = poiState.copy(images = updatedList.toMutableList())
            _images.value = updatedList
        }
    }

    /**
     * Sets a boolean additional field for the Poi.
     * @param key The unique identifier for this field
     * @param checked [Boolean] The checked state of the additional field.
     */
    fun setCustomField(key: String, checked: Boolean) {
        // Boolean fields are stored as "true" or "false", so requiredAndUnsetCustomFields treats
        // an unchecked box as set.
        poiState.customFields[key] = checked.toString()
    }

    /**
     * Sets a String value for the given key.
     * @param key The unique key for this value.
     * @param value The string value to set.
     */
    fun setCustomField(key: String, value: String) {
        poiState.customFields[key] = value
    }

    /**
     * Sets the contact information for the Poi.
     * @param contact The contact string, e.g., phone number or email.
     */
    fun setContact(contact: String) {
        poiState = poiState.copy(contact = contact)
    }

    fun createPoi(): Poi {
        return poiState.toPoi(_poiGroup.value, useAsAddress)
    }

    /**
     * Both null and -1 mark a Poi that has no server id.
     */
    fun isNewPoi() = poiState.id == null || poiState.id == -1L

}

/**
 * Round POIs keep their center and radius; polygons store the center of their vertex bounds,
 * falling back to center when bounds is null, with radius 0.
 */
internal fun NewPoiViewModel.PoiState.toPoi(poiGroup: PoiGroup?, useAsAddress: Boolean): Poi {
    // Polygons are placed at the center of their bounds and have no radius
    val (latLng, radius) = if (isRound) center to radius else (vertices.bounds()?.center ?: center) to 0.0
    return Poi(
        localId = localId,
        serverId = id,
        name = name,
        latitude = latLng.latitude,
        longitude = latLng.longitude,
        radius = radius.toDouble(),
        isRound = isRound,
        localGroupId = poiGroup?.localId,
        serverGroupId = poiGroup?.serverId,
        corners = if (isRound) "" else vertices.serialize(),
        area = if (isRound) calculateCircleArea(radius.toInt()) else SphericalUtil.computeArea(vertices),
        remoteId = remoteId.takeIf { it.isNotEmpty() },
        contact = contact.trim(),
        useAsAddress = useAsAddress,
        customFields = customFields
    )
}

/**
 * Vertices become "lat/lng" pairs joined by commas, e.g. two points give "1.5/2.5,3.0/4.0".
 */
private fun List<LatLng>.serialize(): String {
    return joinToString(",") { vertex: LatLng ->
        "${vertex.latitude}/${vertex.longitude}"
    }
}
