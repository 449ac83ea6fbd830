/*
 * Open HttpException subtype built from a status code and nullable message, for failures typed as
 * retryable.
 */
package info.obvobex.startrackwebservices.http

open class RetryableHttpException(code: Int, message: String?) : HttpException(code, message)
