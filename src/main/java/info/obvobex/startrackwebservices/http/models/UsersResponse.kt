package info.obvobex.startrackwebservices.http.models

import info.obvobex.startrackwebservices.http.StsaApiResponse
import info.obvobex.startrackwebservices.models.User

/**
 * API response holding a list of User that may be null, with data-class value equality.
 */
data class UsersResponse(val data: List<User>?) : StsaApiResponse()
