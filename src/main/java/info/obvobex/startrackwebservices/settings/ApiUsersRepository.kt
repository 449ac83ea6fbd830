/*
 * Calls the user endpoints of the web service with one automatic re-login. Both methods run the
 * same loop: a 401 on the first attempt logs in again, copies any API preferences into the app and
 * repeats the request once. Any other failing status becomes a typed exception chosen by its code,
 * with a message parsed from the JSON error body when one is present. fetchUsers swallows every
 * exception and returns null, while updateUserPhoto lets them reach its caller.
 */
package info.obvobex.startrackwebservices.settings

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
import info.obvobex.startrackwebservices.http.models.UsersResponse
import info.obvobex.startrackwebservices.models.User
import java.io.IOException

class ApiUsersRepository(
    private val loginRepository: LoginRepository,
    private val service: StartrackApiService
) {

    /**
     * Returns the data list of a successful response. It returns null when the body or its data is
     * null, or when any step throws, including a login failure and every status-code exception
     * below.
     */
    fun fetchUsers(): List<User>? {
        try {
            var httpResponse: UsersResponse? = null
            // A 401 on the first attempt triggers a re-login and one retry
            for (i in 0..1) {
                var url = ""
                var errMsg: String? = ""

                val call = service.getUsers()
                url = call.request().url().toString()
                val response = call.execute()

                if (response.isSuccessful) {
                    httpResponse = response.body()
                    break
                } else {
                    when (response.code()) {
                        401 -> {

                            // Only the first pass may log in again, and a 401 on the second pass
                            // throws. So at most two requests are made, and the loop never ends
                            // without a break or an exception.
                            if (i == 0) {
                                if (!loginRepository.login())
                                    throw Api.AuthErrorException()

                                // Preferences are copied only when the API object holds them, so a
                                // null there keeps the app's current preferences.
                                val api_preferences = loginRepository.app.api.preferences
                                if (api_preferences != null)
                                    loginRepository.app.preferences = api_preferences

                                continue
                            } else {
                                throw UnauthorizedException()
                            }
                        }
                        else -> {

                            val errorBody = response.errorBody()
                            // The error body is read once here. Its text feeds the parser, and
                            // when it is null or empty the message falls back to the response's
                            // own description.
                            val errorText = errorBody?.string()
                            errMsg = if (errorText.isNullOrEmpty())
                                "Unexpected code $response"
                            else
                                loginRepository.errorMessageParser.parseJsonError(
                                    url,
                                    errorText
                                )

                            // Example: a 503 with body text becomes RetryableHttpException(503,
                            // parsed message), and a 409 becomes NotRetryableHttpException. An
                            // unlisted code such as 502 becomes a plain IOException that ignores
                            // the parsed message.
                            when(response.code()) {
                                400 -> {
                                    throw BadRequestIOException(errMsg)
                                }
                                500, 503 -> {
                                    throw RetryableHttpException(response.code(), errMsg)
                                }
                                403 -> {
                                    throw ForbiddenIOException(errMsg)
                                }
                                404 -> {
                                    throw NotFoundIOException(errMsg)
                                }
                                409, 410 -> {
                                    throw NotRetryableHttpException(response.code(), errMsg)
                                }
                                else -> throw IOException("Unexpected code $response")
                            }
                        }
                    }
                }
            }

            return httpResponse?.data
        }
        catch(ex: Exception) {
            ex.printStackTrace()
        }

        return null
    }

    /**
     * Uploads the encoded photo for userId and returns the success flag of the response body. It
     * follows the same retry and error mapping as fetchUsers but catches nothing, so the
     * exceptions thrown below propagate to the caller.
     */
    fun updateUserPhoto(userId: Long, encodedBitmap: String): Boolean {
        var httpResponse: StsaApiResponse? = null
        // A 401 on the first attempt triggers a re-login and one retry
        for (i in 0..1) {
            var url = ""
            var errMsg: String? = ""

            val call = service.uploadUserPhoto(userId, encodedBitmap)
            url = call.request().url().toString()
            val response = call.execute()

            if (response.isSuccessful) {
                httpResponse = response.body()
                break
            } else {
                when (response.code()) {
                    401 -> {

                        if (i == 0) {
                            if (!loginRepository.login())
                                throw Api.AuthErrorException()

                            val api_preferences = loginRepository.app.api.preferences
                            if (api_preferences != null)
                                loginRepository.app.preferences = api_preferences

                            continue
                        } else {
                            throw UnauthorizedException()
                        }
                    }
                    else -> {

                        val errorBody = response.errorBody()
                        val errorText = errorBody?.string()
                        errMsg = if (errorText.isNullOrEmpty())
                            "Unexpected code $response"
                        else
                            loginRepository.errorMessageParser.parseJsonError(
                                url,
                                errorText
                            )

                        when(response.code()) {
                            400 -> {
                                throw BadRequestIOException(errMsg)
                            }
                            500, 503 -> {
                                throw RetryableHttpException(response.code(), errMsg)
                            }
                            403 -> {
                                throw ForbiddenIOException(errMsg)
                            }
                            404 -> {
                                throw NotFoundIOException(errMsg)
                            }
                            409, 410 -> {
                                throw NotRetryableHttpException(response.code(), errMsg)
                            }
                            else -> throw IOException("Unexpected code $response")
                        }
                    }
                }
            }
        }

        // A null body is replaced with a default-constructed StsaApiResponse, so the result is
        // whatever success flag that default reports instead of a null dereference.
        if (httpResponse == null)
            httpResponse = StsaApiResponse()

        return httpResponse.success
    }
}
