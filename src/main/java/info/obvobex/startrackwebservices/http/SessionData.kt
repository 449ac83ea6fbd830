/*
 * Base for session data: a fixed base URL plus a credentials map each subclass supplies, as
 * TokenSessionData does.
 */
package info.obvobex.startrackwebservices.http

internal abstract class SessionData(private val baseUrl: String) {

	fun baseUrl(): String {
		return baseUrl
	}

	abstract fun credentials(): Map<String, String>
}
