package info.obvobex.startrackwebservices.http.models

import info.obvobex.startrackwebservices.http.StsaApiResponse
import info.obvobex.startrackwebservices.models.CustomEventReason

/**
 * API response holding custom event reasons, and the list is null when the constructor is given no
 * value.
 */
data class CustomEventReasonsResponse(val data: List<CustomEventReason>? = null) : StsaApiResponse()
