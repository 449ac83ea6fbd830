/*
 * Non-retryable HTTP exception whose status code is always 404, with optional message.
 */
package info.obvobex.startrackwebservices.http

class NotFoundIOException(message: String?) : NotRetryableHttpException(404, message)
