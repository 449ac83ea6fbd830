/*
 * Converts a PlainLocation back into an Android Location, copying its provider, time, coordinates
 * and elapsed-realtime clock, and turning accuracy, bearing and speed into Float.
 */
@file:JvmName("LocationRepoKt")

package info.obvobex.startrackwebservices.location

import android.location.Location

import info.obvobex.locationrepository.PlainLocation

fun PlainLocation.toLocation(): Location = Location(provider).also {
    it.time = timestamp
    it.latitude = latitude; it.longitude = longitude; it.altitude = altitude
    it.accuracy = accuracy.toFloat(); it.bearing = bearing.toFloat(); it.speed = speed.toFloat()
    it.elapsedRealtimeNanos = elapsedRealtimeNanos
}
