/*
 * Plain data holder for one user status; deactivated defaults to zero.
 */
package info.obvobex.apirepository.model

data class ApiUserStatusRecord(
    var id: Long,
    var name: String,
    var color: String,
    val working: Int,
    var deactivated: Int = 0,
    val timestamp: Long? = null
)
