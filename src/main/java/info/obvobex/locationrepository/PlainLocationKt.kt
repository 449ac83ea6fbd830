/*
 * Converts between the platform Location and PlainLocation. toPlainLocation widens Float fields to
 * Double, and toLocation narrows them back, so Float values survive a round trip unchanged.
 */
@file:JvmName("PlainLocationKt")

package info.obvobex.locationrepository

import android.location.Location

/**
 * timeProcessed defaults to the wall clock at the moment of the call, not the fix time.
 */
fun Location.toPlainLocation(timeProcessed: Long = System.currentTimeMillis()): PlainLocation {
    return PlainLocation(
        provider = this.provider ?: "unknown",
        timeProcessed = timeProcessed,
        timestamp = this.time,
        latitude = this.latitude,
        longitude = this.longitude,
        altitude = this.altitude,
        hasAccuracy = this.hasAccuracy(),
        accuracy = this.accuracy.toDouble(),
        bearing = this.bearing.toDouble(),
        speed = this.speed.toDouble(),
        elapsedRealtimeNanos = this.elapsedRealtimeNanos,
        isFromMockProvider = this.isFromMockProvider
    )
}

fun PlainLocation.toLocation(): Location {
    // hasAccuracy, isFromMockProvider and timeProcessed are not set on the new Location. Accuracy
    // is always assigned.
    return Location(this.provider).apply {
        time = this@toLocation.timestamp
        latitude = this@toLocation.latitude
        longitude = this@toLocation.longitude
        altitude = this@toLocation.altitude
        accuracy = this@toLocation.accuracy.toFloat()
        bearing = this@toLocation.bearing.toFloat()
        speed = this@toLocation.speed.toFloat()
        elapsedRealtimeNanos = this@toLocation.elapsedRealtimeNanos
    }
}
