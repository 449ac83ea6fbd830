package info.obvobex.startrackwebservices.http

import java.net.HttpURLConnection

/**
 * Indicates that the last request was rejected as a bad request (HTTP 400).
 * This IOException won't be considered in retry logic.
 *
 * @param message error message.
 */
class BadRequestIOException(message: String?) : NotRetryableHttpException(HttpURLConnection.HTTP_BAD_REQUEST, message)
