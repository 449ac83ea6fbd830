/*
 * Holds a user's settings and permission flags decoded from JSON with short keys, which the
 * SerializedName annotations map onto readable properties; parse builds an instance with Gson.
 */
package info.obvobex.apirepository.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor, and Gson keeps
 * these defaults (such as "gal" and "$") for keys missing from the JSON.
 */
data class Preferences(
	@SerializedName("uid") var userId: Long = 0L,
	@SerializedName("cid") var clientId: Long = 0L,
	@SerializedName("un") var userName: String = "",
	@SerializedName("ufn") var userFullName: String = "",
	@SerializedName("fu") val fuelUnits: String = "gal",
	@SerializedName("curr_sym") val currencySymbol: String = "$",
	@SerializedName("rpc") var isRefPointCreate: Boolean = false,
	@SerializedName("rpe") var isRefPointsModify: Boolean = false,
	@SerializedName("rp") var isRefPointsAccess: Boolean = false,
	@SerializedName("rpg") var geofenceGroupsPermission: Boolean = false,
	@SerializedName("modo") val milesOdometerIds: List<Long>? = emptyList(),
	@SerializedName("cj") var jobsCreate: Boolean = false,
	@SerializedName("mjatm") var jobsModify: Boolean = false,
	@SerializedName("jobs") var jobsAccess: Boolean = false,
	@SerializedName("eventPoiDistBuffer") var eventPoiDistBuffer: Int? = null,
	@SerializedName("motus") var modifyOwnTrackerUserStatus: Boolean = false
) {
	companion object {
		fun parse(jsonString: String): Preferences {
			// Each call creates a new Gson instance, and malformed JSON makes fromJson throw a
			// JsonSyntaxException.
			return Gson().fromJson(jsonString, Preferences::class.java)
		}
	}
}
