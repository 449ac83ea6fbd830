/*
 * Holds custom job field properties and required names; emptyInstance has none of either.
 */
package info.obvobex.apirepository.model

data class JobCustomFieldSchema(
    val properties: Map<String, Property>,
    val required: List<String>,
    val sumNumericProperties: Boolean?,
) {
    companion object {
        fun emptyInstance() = JobCustomFieldSchema(emptyMap(), emptyList(), null)
    }
}
