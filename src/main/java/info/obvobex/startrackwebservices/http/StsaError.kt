/*
 * Error entry mapped by Gson from the JSON keys name, error and value.
 */
package info.obvobex.startrackwebservices.http

import com.google.gson.annotations.SerializedName

data class StsaError(
	@SerializedName("name") val name: String,
	@SerializedName("error") val error: String,
	@SerializedName("value") val value: String)
