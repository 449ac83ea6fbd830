package info.obvobex.startrackwebservices.http.models

import info.obvobex.startrackwebservices.http.StsaApiResponse
import info.obvobex.startrackwebservices.models.AssetEvent

/**
 * API response holding a non-null list of AssetEvent, with value equality from the data class.
 */
data class AssetEventsResponse(val data: List<AssetEvent>) : StsaApiResponse()
