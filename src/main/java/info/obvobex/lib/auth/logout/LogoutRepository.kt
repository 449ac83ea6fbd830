/*
 * Hook the app implements to clear its session and stored login.
 */
package info.obvobex.lib.auth.logout

/**
 * Implemented by the Application: forgets the session and the stored credentials.
 */
interface LogoutRepository {
    fun logout()
}
