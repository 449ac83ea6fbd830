package info.obvobex.startrackwebservices.http.jobs

import info.obvobex.startrackwebservices.http.NotRetryableHttpException

/**
 * The server already holds what was sent (HTTP 409), e.g. a job whose first upload was answered
 * but the answer was lost.
 */
class DuplicateResponseException(message: String?) : NotRetryableHttpException(409, message)
