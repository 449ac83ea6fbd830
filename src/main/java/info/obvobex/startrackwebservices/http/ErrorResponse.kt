/*
 * Parsed server error body; ErrorMessageParser formats only its errors list.
 */
package info.obvobex.startrackwebservices.http

data class ErrorResponse(
    val errors: List<StsaError>?,
    val errorMsg: String?
)
