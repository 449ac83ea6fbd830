/*
 * Gson-decoded tracked position event for an asset; @SerializedName maps short JSON keys, so y
 * becomes latitude and x longitude.
 */
package info.obvobex.startrackwebservices.models

import com.google.gson.annotations.SerializedName

/**
 * Unannotated fields such as speed and reason use JSON keys equal to their property names.
 */
data class AssetEvent(val id: Long,
                      @SerializedName("y")val latitude: Double,
                      @SerializedName("x")val longitude: Double,
                      @SerializedName("date")val dateEpoch: Long,
                      val speed: Double,
                      @SerializedName("trip_id")val tripId: Long,
                      @SerializedName("place")val placeName: String,
                      val heading: Int,
                      @SerializedName("num_alert_events")val alertEventCount: Int,
                      val stopDuration: Long,
                      val reason: AssetEventReason)
