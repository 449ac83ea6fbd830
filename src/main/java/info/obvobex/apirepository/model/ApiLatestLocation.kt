/*
 * Holds one position reading as latitude, longitude and a numeric timestamp.
 */
package info.obvobex.apirepository.model

data class ApiLatestLocation(val latitude: Double, val longitude: Double, val timestamp: Long)
