package info.obvobex.startrackwebservices.http.models

import com.google.gson.annotations.SerializedName

/**
 * Holds a vehicle tag's id, name, and vehicle count read from vehicle_count.
 */
data class ApiVehicleTag(val id: Long, val name: String, @SerializedName("vehicle_count") val vehicleCount: Int)
