/*
 * An Exception subclass that carries only a message string and no cause.
 */
package info.obvobex.startrackwebservices.services

class CriticalErrorException(message: String) : Exception(message)
