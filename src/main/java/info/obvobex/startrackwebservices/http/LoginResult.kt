/*
 * Login outcome: success, credentials error, server error with message, or network error with
 * optional message.
 */
package info.obvobex.startrackwebservices.http

sealed class LoginResult {
    object Success : LoginResult()
    object CredentialsError : LoginResult()
    data class ServerError(val message: String) : LoginResult()
    data class NetworkError(val message: String?) : LoginResult()
}
