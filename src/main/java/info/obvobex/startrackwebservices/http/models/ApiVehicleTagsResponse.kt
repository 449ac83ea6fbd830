package info.obvobex.startrackwebservices.http.models

import info.obvobex.startrackwebservices.http.StsaApiResponse

/**
 * API response whose list of vehicle tags may be null.
 */
class ApiVehicleTagsResponse(val data: List<ApiVehicleTag>?) : StsaApiResponse()
