/*
 * Pairs a job type's numeric identifier with its display name.
 */
package info.obvobex.apirepository.model

data class ApiJobType(val id: Long, val name: String)
