/*
 * Carries a user's settings and permission flags from the API's preferences payload, mapped from
 * short JSON keys such as "fu", "rpc" and "rpg". The map and array properties are nullable and are
 * null in a default() instance, so callers must check them before use. The companion's default()
 * builds a complete instance with every permission off and no maps, using the same constructor the
 * payload fills.
 */
package info.obvobex.startrackwebservices.http.models

import com.google.gson.annotations.SerializedName

class ApiPreferences(
        @SerializedName("fu") val fuelUnits: String? = null,
        @SerializedName("mvo") val modifyVehicleOdometer: Boolean = false,
        @SerializedName("mvd") val modifyVehicleDescription: Boolean = false,
        @SerializedName("enableSmsSending") val enableSmsSending: Boolean = false,
        @SerializedName("uid") val userId: Long = 0,
        @SerializedName("cid") val clientId: Long = 0,
        @SerializedName("un") val userName: String = "",
        @SerializedName("ufn") val userFullName: String = "",
        @SerializedName("evn") val customEvents: MutableMap<Long, String>?,
        @SerializedName("modo") val milesOdometerIds: Array<Long>?,
        @SerializedName("rules") val rules: MutableMap<Long, String>?,
        @SerializedName("drvs") val driversList: MutableMap<Long, String>?,
        @SerializedName("crpt") val poiGroupsMap: MutableMap<Long, ApiPoiGroup>?,
        @SerializedName("fleets") val fleets: Map<Long, ApiFleet>?,
        val tutorials: TutorialsUrls?,
        @SerializedName("cj") val createJobsPermission: Boolean,
        @SerializedName("curr_sym") val currencySymbol: String,
        @SerializedName("jobs") val jobsAccess: Boolean,
        @SerializedName("mjatm") val modifyJobsAssignedToMePermission: Boolean,
        @SerializedName("mj") val modifyAllJobsPermission: Boolean?,
        @SerializedName("rp") val poisAccess: Boolean,
        @SerializedName("rpc") val createPoisPermission: Boolean,
        @SerializedName("rpe") val editPoisPermission: Boolean,
        @SerializedName("rpg") val poiGroupsPermission: Boolean = true
) {
    companion object {
        /**
         * Every argument is passed explicitly, including those equal to the constructor defaults.
         * poiGroupsPermission is false here although its constructor default is true, so a default
         * instance grants no POI group access. currencySymbol falls back to "$".
         */
        fun default(): ApiPreferences {
            return ApiPreferences(
                    fuelUnits = null,
                    userId = 0,
                    clientId = 0,
                    userName = "",
                    userFullName = "",
                    customEvents = null,
                    milesOdometerIds = null,
                    rules = null,
                    driversList = null,
                    modifyVehicleDescription = false,
                    modifyVehicleOdometer = false,
                    enableSmsSending = false,
                    poiGroupsMap = null,
                    fleets = null,
                    tutorials = null,
                    createJobsPermission = false,
                    currencySymbol = "$",
                    jobsAccess = false,
                    modifyJobsAssignedToMePermission = false,
                    modifyAllJobsPermission = false,
                    poisAccess = false,
                    createPoisPermission = false,
                    editPoisPermission = false,
                    poiGroupsPermission = false
            )
        }
    }
}
