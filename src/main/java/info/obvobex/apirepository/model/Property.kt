package info.obvobex.apirepository.model

/**
 * One custom field of the job schema: its type ("string", "integer", "number", "boolean") and
 * limits.
 */
data class Property(
    val type: String,
    val maxLength: Int? = null,
    val maximum: Long? = null,
    val enum: List<String>? = null,
)
