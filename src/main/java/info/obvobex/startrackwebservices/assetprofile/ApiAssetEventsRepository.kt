/*
 * Fetches one page of an asset's events with a blocking call built by service, and logs in again
 * at most once when the server answers 401. A successful body is returned as an
 * AssetEventsResponse. Other status codes become typed exceptions, but the surrounding catch takes
 * every exception, prints its stack trace and returns null, so callers only ever see a response or
 * null.
 */
package info.obvobex.startrackwebservices.assetprofile

import info.obvobex.startrackwebservices.http.Api
import info.obvobex.startrackwebservices.http.BadRequestIOException
import info.obvobex.startrackwebservices.http.ForbiddenIOException
import info.obvobex.startrackwebservices.http.LoginRepository
import info.obvobex.startrackwebservices.http.NotFoundIOException
import info.obvobex.startrackwebservices.http.NotRetryableHttpException
import info.obvobex.startrackwebservices.http.RetryableHttpException
import info.obvobex.startrackwebservices.http.StartrackApiService
import info.obvobex.startrackwebservices.http.StsaApiResponse
import info.obvobex.startrackwebservices.http.UnauthorizedException
import info.obvobex.startrackwebservices.http.models.AssetEventsResponse

import java.io.IOException

class ApiAssetEventsRepository(
    private val loginRepository: LoginRepository,
    private val service: StartrackApiService
) {
    /**
     * execute blocks the calling thread until the server answers, so this method does the same.
     */
    fun fetchEvents(assetId: Long, isoDateStr: String, pageSize: Int, pageNum: Int): AssetEventsResponse? {
        try {
            loginRepository.apply {
                // At most two passes: i = 0 is the first request and i = 1 the retry after a
                // re-login. Every path in the second pass either returns or throws, so the loop
                // never finishes on its own.
                for (i in 0..1) {
                    // A new call is built on each pass because a call that has already been
                    // executed cannot be run again.
                    val call = service.getAssetEvents(assetId, isoDateStr, pageSize, pageNum)
                    val url = call.request().url().toString() // For error reporting
                    val response = call.execute()

                    if (response.isSuccessful) {
                        return (response.body() ?: StsaApiResponse()) as AssetEventsResponse
                    }
                    val code = response.code()
                    // If this was a 401 error, attempt to log in and the try again,
                    // but only once. If the second attempt fails too, give up.
                    if (code == 401 && i == 0) {
                        // A failed login ends the fetch with AuthErrorException, which the catch
                        // below turns into null.
                        if (!login()) {
                            throw Api.AuthErrorException()
                        }
                        // If api holds preferences after the login, they are copied into app's
                        // preferences before the request is sent again.
                        app.apply { api.preferences?.let { preferences = it } }
                        continue
                    } else if (code == 401 && i == 1) {
                        throw UnauthorizedException()
                    }

                    // The error body can only be read once
                    val errorBody = response.errorBody()?.string()
                    // A non-empty error body is parsed as JSON together with the URL; otherwise
                    // the message is built from the response's string form.
                    val errorMessage = if (!errorBody.isNullOrEmpty()) {
                        errorMessageParser.parseJsonError(
                            url,
                            errorBody
                        )
                    } else {
                        "Unexpected code $response"
                    }

                    if (!response.isSuccessful) {
                        // Trace: 503 gives RetryableHttpException, 410 gives
                        // NotRetryableHttpException, and a code with no branch, such as 502, gives
                        // a plain IOException. All of them end in the catch below.
                        if (code == 400) {
                            // 400 Bad Request
                            throw BadRequestIOException(errorMessage)
                        } else if (code == 500 || code == 503) {
                            // 500 Internal Error or 503 Service Unavailable
                            throw RetryableHttpException(code, errorMessage)
                        } else if (code == 403) {
                            // 403 Forbidden
                            throw ForbiddenIOException(errorMessage)
                        } else if (code == 404) {
                            // 404 Not Found
                            throw NotFoundIOException(errorMessage)
                        } else if (code == 409 || code == 410) {
                            // 410 Gone
                            // 409 Conflict
                            throw NotRetryableHttpException(code, errorMessage)
                        } else {
                            throw IOException("Unexpected code $response")
                        }
                    }
                }
            }
        }catch (e: Exception) {
            // Every exception from the block lands here, including the typed ones thrown above and
            // AuthErrorException, so any failure makes the method return null.
            e.printStackTrace()
        }

        return null
    }
}
