/*
 * UserCredentials variant holding client, user and password strings for a password login.
 */
package info.obvobex.startrackwebservices.http

class PasswordCredentials(
    val client: String,
    val user: String,
    val password: String
) : UserCredentials()
