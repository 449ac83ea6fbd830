/*
 * Session data that logs in with a client, user and password, giving them as a key-value map
 * together with fixed rememberMe and retcode values of 1.
 */
package info.obvobex.startrackwebservices.http

internal class CredentialsSessionData(
    baseUrl: String,
    private val client: String,
    private val user: String,
    private val password: String,
) : SessionData(baseUrl) {

    override fun credentials(): Map<String, String> {
        return mapOf(
            "client" to client,
            "username" to user,
            "password" to password,
            "rememberMe" to "1",
            "retcode" to "1"
        )
    }
}
