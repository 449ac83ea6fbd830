/*
 * Generic response envelope, covariant in T: success defaults to false, errorMsg to empty, with
 * typed data.
 */
package info.obvobex.startrackwebservices.http

internal data class StsaResponse<out T>(
	val success: Boolean = false,
	val errorMsg: String = "",
	val data: T)
