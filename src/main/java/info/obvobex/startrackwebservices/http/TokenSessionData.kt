/*
 * Session data whose credentials map exposes token and refreshToken under exactly those keys.
 */
package info.obvobex.startrackwebservices.http

internal class TokenSessionData(baseUrl: String, private val token: String, private val refreshToken: String) : SessionData(baseUrl) {
	override fun credentials(): Map<String, String> = mapOf("token" to token, "refreshToken" to refreshToken)
}
