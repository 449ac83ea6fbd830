/*
 * Declares a suspending fetch of the POI JSON schema, which may yield null.
 */
package info.obvobex.lib.pois.data

import info.obvobex.lib.pois.models.PoiJsonSchema

interface PoisJsonSchemaRepository {
    suspend fun fetchPoisJsonSchema(): PoiJsonSchema?
}
