/*
 * Schema model with nullable required keys, named property items and a nullable summing flag.
 */
package info.obvobex.lib.jobs.models

data class JobsJsonSchema(
    val required: List<String>?,
    val properties: Map<String, JobJsonSchemaItem>,
    val sumNumericProperties: Boolean?
) {
}
