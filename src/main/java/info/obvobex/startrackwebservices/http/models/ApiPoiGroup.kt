/*
 * Holds a POI group's name, color and place count, read from the short JSON keys n, c and pc.
 */
package info.obvobex.startrackwebservices.http.models

import com.google.gson.annotations.SerializedName

data class ApiPoiGroup(@SerializedName("n") val name: String,
                                @SerializedName("c") val color: String,
                                @SerializedName("pc") val place_cnt: Int)
