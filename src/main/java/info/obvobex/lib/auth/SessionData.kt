/*
 * Holds a fixed server base URL; each subclass supplies the login credentials whenever they are
 * asked for.
 */
package info.obvobex.lib.auth

/**
 * The server's base URL and the credentials sent to log in there.
 */
abstract class SessionData(private val baseUrl: String) {

    fun baseUrl(): String = baseUrl

    abstract fun credentials(): Map<String, String>
}
