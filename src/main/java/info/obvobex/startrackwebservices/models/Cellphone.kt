/*
 * Holds one cellphone's details; every field except user_id has a default, so callers must always
 * pass user_id.
 */
package info.obvobex.startrackwebservices.models

data class Cellphone(
    val id: Long = 0,
    val description: String = "",
    val full_name: String = "",
    val phone_number: String? = "",
    val user_id: Long,
    val model: String = "N/A",
    val make: String = "N/A",
    val tags: List<Long> = emptyList(),
    val registered: Boolean = false,
    val app_version: String = ""
) {
}
