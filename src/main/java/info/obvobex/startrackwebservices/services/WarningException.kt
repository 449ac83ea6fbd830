/*
 * Plain Exception subclass that carries only a message string.
 */
package info.obvobex.startrackwebservices.services

class WarningException(message: String) : Exception(message)
