/*
 * Fetches one page of command history for a vehicle, logging in again once if the server answers
 * 401. The request is made at most twice. A successful response returns its body, or an empty
 * response if the body is null, while any other outcome becomes an exception. Every exception,
 * including the login and HTTP errors built here, is caught and printed. As a result, callers
 * always receive a response object and never an error.
 */
package info.obvobex.startrackwebservices.commands

import info.obvobex.startrackwebservices.http.Api
import info.obvobex.startrackwebservices.http.BadRequestIOException
import info.obvobex.startrackwebservices.http.CommandHistoryItemsResponse
import info.obvobex.startrackwebservices.http.ForbiddenIOException
import info.obvobex.startrackwebservices.http.LoginRepository
import info.obvobex.startrackwebservices.http.NotFoundIOException
import info.obvobex.startrackwebservices.http.NotRetryableHttpException
import info.obvobex.startrackwebservices.http.RetryableHttpException
import info.obvobex.startrackwebservices.http.StartrackApiService
import info.obvobex.startrackwebservices.http.UnauthorizedException
import java.io.IOException

class ApiCommandsRepository(
    private val loginRepository: LoginRepository,
    private val service: StartrackApiService
) {

    fun fetchCommandHistoryItems(vehicleId: Long,pageLength:Int):CommandHistoryItemsResponse{
        try {
            // Index 0 is the first try; index 1 runs only after a 401 and a successful login.
            repeat(2) { i ->
                val res = service.getCommandHistoryItems(vehicleId, pageLength)
                    .run {
                        // The URL is kept for the error parser, which receives it together with
                        // the error body.
                        val url = request().url()
                        val response = execute()
                        val responseCode = response.code()
                        if (response.isSuccessful) return@run response.body()
                        if (responseCode == 401 && i == 0) {
                            if (!loginRepository.login()) {
                                throw Api.AuthErrorException()
                            }

                            // After login, the api's preferences are copied back to the app when
                            // they are non-null.
                            loginRepository.app.api.preferences?.let {
                                loginRepository.app.preferences = it
                            }
                            // Retry the request after logging in again
                            return@repeat
                        } else {
                            if (responseCode == 401 && i == 1)
                                throw UnauthorizedException()

                            // A non-empty error body is parsed. An empty or missing body, or a
                            // null parse result, falls back to a message naming the response.
                            val errorMessage: String? = response.errorBody()
                                ?.string()
                                .takeIf { it.orEmpty().isNotEmpty() }
                                ?.let { json:String ->  loginRepository.errorMessageParser.parseJsonError(url.toString(), json) }
                                ?: "Unexpected code $response"

                            // Status codes map to typed exceptions: 503 becomes a
                            // RetryableHttpException, while an unlisted code such as 302 becomes a
                            // plain IOException. All of them are then caught below.
                            throw when (responseCode) {
                                400 -> BadRequestIOException(errorMessage!!)
                                500,503 -> RetryableHttpException(responseCode,errorMessage!!)
                                403 -> ForbiddenIOException(errorMessage!!)
                                404 -> NotFoundIOException(errorMessage!!)
                                409,410 -> NotRetryableHttpException(responseCode,errorMessage!!)
                                else -> IOException("Unexpected code $response")
                            }
                        }
                    }
                return res ?: CommandHistoryItemsResponse()
            }
        }
        catch (e:Exception){
            e.printStackTrace()
        }
        // Reached only after an exception was caught above.
        return CommandHistoryItemsResponse()
    }
}
