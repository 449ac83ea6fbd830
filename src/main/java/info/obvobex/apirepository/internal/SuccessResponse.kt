/*
 * Holds only a success flag, which defaults to false.
 */
package info.obvobex.apirepository.internal

open class SuccessResponse(val success: Boolean = false)
