package info.obvobex.lib.pois.newpoi

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil

import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.lib.pois.ui.bounds
import info.obvobex.lib.pois.ui.calculateCircleArea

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
