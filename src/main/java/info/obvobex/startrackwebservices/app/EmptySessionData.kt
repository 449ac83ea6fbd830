/*
 * Session data bound only to a base URL, whose credentials() returns an empty map on every call.
 */
package info.obvobex.startrackwebservices.app

import info.obvobex.lib.auth.SessionData

/**
 * [SessionData] that carries no credentials.
 */
internal class EmptySessionData(
        val baseUrl: String
) : SessionData(baseUrl) {
    override fun credentials(): Map<String, String> = mapOf()
}
