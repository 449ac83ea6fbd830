/*
 * Holds a fleet's name and color as plain strings read from the API.
 */
package info.obvobex.startrackwebservices.http.models

data class ApiFleet(val name: String, val color: String)
