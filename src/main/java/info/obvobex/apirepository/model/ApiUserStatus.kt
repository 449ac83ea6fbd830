/*
 * Holds a user status, with working and deactivated kept as integers.
 */
package info.obvobex.apirepository.model

data class ApiUserStatus(var id: Long, var name: String, var color: String, val working: Int, var deactivated: Int = 0)
