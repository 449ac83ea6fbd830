/*
 * Wraps a server call so that a 409 conflict comes out as its own exception type, while every
 * other failure passes through.
 */
package info.obvobex.startrackwebservices.http.jobs

import info.obvobex.startrackwebservices.http.LoginRepository
import info.obvobex.startrackwebservices.http.NotRetryableHttpException
import info.obvobex.startrackwebservices.http.StsaApiResponse
import retrofit2.Call

/**
 * Runs the call with the login retry of [LoginRepository.execWithRetry]; a 409 answer becomes a
 * [DuplicateResponseException].
 */
internal inline fun <reified T : StsaApiResponse> LoginRepository.callStsaApi(makeCall: () -> Call<T>): T =
    try {
        execWithRetry(makeCall)
    } catch (e: NotRetryableHttpException) {
        // Other non-retryable codes are rethrown as the same exception, with their code kept.
        if (e.code == 409) throw DuplicateResponseException(e.message) else throw e
    }
