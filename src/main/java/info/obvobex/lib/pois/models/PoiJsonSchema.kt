package info.obvobex.lib.pois.models

/**
 * represents a custom JSON schema for POI properties
 * @property required list of mandatory properties
 * @property properties map of property schemas
 */
data class PoiJsonSchema(
        val required: List<String>?,
        val properties: LinkedHashMap<String, PoiJsonSchemaItem>)
