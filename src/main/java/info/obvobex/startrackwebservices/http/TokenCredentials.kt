/*
 * UserCredentials variant holding the refreshToken and token strings.
 */
package info.obvobex.startrackwebservices.http

class TokenCredentials(val refreshToken: String, val token: String) : UserCredentials()
