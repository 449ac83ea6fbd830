/*
 * Response of getPoisJsonSchema, carrying the POI custom-fields schema as nullable data.
 */
package info.obvobex.startrackwebservices.http

import info.obvobex.lib.pois.models.PoiJsonSchema

class PoisJsonSchemaResponse : StsaApiResponse() {
    val data: PoiJsonSchema? = null
}
