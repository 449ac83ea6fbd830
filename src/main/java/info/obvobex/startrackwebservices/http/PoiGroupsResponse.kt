/*
 * Response carrying a nullable list of POI groups; each group's fields start at 0, "n/a" and
 * "#000000" until set.
 */
package info.obvobex.startrackwebservices.http

class PoiGroupsResponse : StsaApiResponse() {
    val data: List<PoiGroupInResponse>? = null

    inner class PoiGroupInResponse {
        var deactivated = 0
        var id: Long = 0
        var name: String = "n/a"
        var color: String = "#000000"
    }
}
