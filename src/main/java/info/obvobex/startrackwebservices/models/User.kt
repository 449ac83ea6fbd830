/*
 * User account record read from JSON by Gson: snake_case keys such as client_id and picture_url
 * fill the matching camelCase fields, and only pictureUrl is declared nullable.
 */
package info.obvobex.startrackwebservices.models

import com.google.gson.annotations.SerializedName

class User(
    val id: Long,
    @SerializedName("client_id")
    val clientId: Long,
    @SerializedName("first_name")
    val firstName: String,
    @SerializedName("last_name")
    val lastName: String,
    val username: String,
    val email: String,
    val mobile: String,
    val phone: String,
    val name: String,
    @SerializedName("picture_url")
    val pictureUrl: String?
)
