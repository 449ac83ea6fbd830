/*
 * Response of getPois, carrying one page of ApiPoi entries as a nullable list.
 */
package info.obvobex.startrackwebservices.http

import info.obvobex.lib.pois.network.ApiPoi

class PoisResponse : StsaApiResponse() {
    val data: List<ApiPoi>? = null
}
