/*
 * Holds an API response whose data is a list of vehicle statuses, which may be null.
 */
package info.obvobex.startrackwebservices.http.models

import info.obvobex.startrackwebservices.http.StsaApiResponse
import info.obvobex.startrackwebservices.models.VehicleStatus

class VehicleStatusListResponse(val data: List<VehicleStatus>?) : StsaApiResponse() {

}
