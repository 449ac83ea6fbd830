package info.obvobex.startrackwebservices.http.models

import info.obvobex.startrackwebservices.http.StsaApiResponse

/**
 * API response whose preferences payload may be null when absent.
 */
class ApiPreferencesResponse(val data: ApiPreferences?) : StsaApiResponse()
