package info.obvobex.startrackwebservices.http.models

import info.obvobex.startrackwebservices.http.StsaApiResponse
import info.obvobex.startrackwebservices.models.TrackerUserStatus

/**
 * API response whose data is a non-null list of TrackerUserStatus entries.
 */
class TrackerUserStatusesResponse(val data: List<TrackerUserStatus>) : StsaApiResponse()
