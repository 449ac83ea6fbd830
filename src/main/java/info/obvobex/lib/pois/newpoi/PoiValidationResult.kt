/*
 * Lists the outcomes of validating a Poi in progress: success or a single failure reason, with the
 * data subclasses carrying the offending intersection points or custom field names.
 */
package info.obvobex.lib.pois.newpoi

import com.google.android.gms.maps.model.LatLng

internal sealed class PoiValidationResult {
    object Success: PoiValidationResult()
    object InvalidRemoteId: PoiValidationResult()
    object NoGroupAssigned: PoiValidationResult()
    object NoName: PoiValidationResult()
    object MissingVertices: PoiValidationResult()
    data class SelfIntersectionInVertices(val intersections: List<LatLng>): PoiValidationResult()
    data class InvalidCustomFields(val fieldNames: List<String>): PoiValidationResult()
}
