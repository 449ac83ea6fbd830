/*
 * Wraps a plain string payload as the data field of an API response.
 */
package info.obvobex.startrackwebservices.http.models

import info.obvobex.startrackwebservices.http.StsaApiResponse

class AddressResponse(val data: String) : StsaApiResponse()
