package info.obvobex.startrackwebservices.http

/**
 * Thrown for a 403 Forbidden response; the request won't succeed if retried.
 */
class ForbiddenIOException(message: String?) : NotRetryableHttpException(403, message)
