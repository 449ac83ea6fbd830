/*
 * Holds user, client and permission settings decoded from JSON whose short keys are mapped by
 * @SerializedName. parse() decodes a string with a new Gson instance.
 */
package info.obvobex.lib.auth

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-arg constructor. Gson uses it, which
 * leaves keys missing from the JSON at these defaults; for example, a JSON without "fu" keeps
 * fuelUnits as "gal".
 */
open class StsaPrefs(
        @SerializedName("uid")
        var userId: Long = -1,

        @SerializedName("cid")
        val clientId: Long = -1,

        @SerializedName("un")
        val userName: String = "",

        @SerializedName("ufn")
        val userFullName: String = "",

        @SerializedName("fu")
        val fuelUnits: String = "gal",

        @SerializedName("curr_sym")
        val currencySymbol: String = "$",

        @SerializedName("rpc")
        var isRefPointCreate: Boolean = false,

        @SerializedName("rpe")
        var isRefPointsModify: Boolean = false,

        @SerializedName("rp")
        var isRefPointsAccess: Boolean = false,

        @SerializedName("rpg")
        var geofenceGroupsPermission: Boolean = false,

        @SerializedName("modo")
        val milesOdometerIds: List<Long>? = emptyList(),

        @SerializedName("cj")
        var jobsCreate: Boolean = false,

        @SerializedName("mjatm")
        var jobsModifyAssignedToMe: Boolean = false,

        @SerializedName("mj")
        var jobsModifyAll: Boolean = false,

        @SerializedName("jobs")
        var jobsAccess: Boolean = false
) {

    companion object {

        /**
         * Gson's JsonSyntaxException on malformed input is not caught here and passes to the
         * caller.
         */
        fun parse(jsonString: String): StsaPrefs {
            val gson = Gson()
            return gson.fromJson(jsonString, StsaPrefs::class.java)
        }

    }

}
