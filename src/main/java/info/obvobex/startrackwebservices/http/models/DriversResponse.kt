package info.obvobex.startrackwebservices.http.models

import info.obvobex.startrackwebservices.http.StsaApiResponse
import info.obvobex.startrackwebservices.models.AssetDriver

/**
 * API response whose data is a non-null list of AssetDriver entries.
 */
class DriversResponse(val data: List<AssetDriver>) : StsaApiResponse()
