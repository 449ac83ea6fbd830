/*
 * Holds a location fix; the JSON key gps_epoch maps to gpsEpoch.
 */
package info.obvobex.formslib.models

import com.google.gson.annotations.SerializedName

class LocationResponse(
	val latitude: Double,
	val longitude: Double,
	val accuracy: Float,
	@field:SerializedName("gps_epoch") val gpsEpoch: Long
)
