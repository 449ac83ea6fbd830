/*
 * Exception with no message or cause; only its type signals the unauthorized case.
 */
package info.obvobex.startrackwebservices.http

class UnauthorizedException: Exception()
