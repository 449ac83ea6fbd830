package info.obvobex.startrackwebservices.http.models

import info.obvobex.startrackwebservices.http.StsaApiResponse

/**
 * Answer to a driver update; imageID names the new photo when one was sent.
 */
class UpdateDriverApiResponse(val imageID: String? = null) : StsaApiResponse()
