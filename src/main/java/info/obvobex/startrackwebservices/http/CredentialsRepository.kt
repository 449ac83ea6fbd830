/*
 * Contract for storing client, user and password, and reading them back.
 */
package info.obvobex.startrackwebservices.http

interface CredentialsRepository {

    val userCredentials: UserCredentials?

    fun setCredentials(client: String, user: String, password: String)
}
