/*
 * Holds a custom event reason; the JSON keys icon_id and icon_color bind to iconId and iconColor.
 */
package info.obvobex.startrackwebservices.models

import com.google.gson.annotations.SerializedName

class CustomEventReason(
    val id: Int,
    val name: String,
    val description: String,
    @SerializedName("icon_id") val iconId: Int,
    @SerializedName("icon_color") val iconColor: String
)
