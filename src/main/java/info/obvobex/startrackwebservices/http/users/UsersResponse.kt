/*
 * Wraps the users API result, whose data defaults to an empty list when constructed without
 * arguments.
 */
package info.obvobex.startrackwebservices.http.users

import info.obvobex.apirepository.model.ApiUser
import info.obvobex.startrackwebservices.http.StsaApiResponse

class UsersResponse(val data: List<ApiUser> = emptyList()) : StsaApiResponse()
