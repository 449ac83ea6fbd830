/*
 * Fetches the jobs JSON schema from the API and returns its data, or null on any failure. A loop
 * of at most two passes sends the request. A 401 on the first pass triggers a login through the
 * login repository and a preferences refresh before the retry. Every other non-success status
 * becomes a typed exception whose message comes from the parsed error body. The outer catch prints
 * each exception and turns it into null, so callers only ever see a schema or null.
 */
package info.obvobex.startrackwebservices.app

import info.obvobex.lib.jobs.models.JobsJsonSchema
import info.obvobex.lib.jobs.repository.JobsJsonSchemaRepository
import info.obvobex.startrackwebservices.http.Api
import info.obvobex.startrackwebservices.http.BadRequestIOException
import info.obvobex.startrackwebservices.http.ForbiddenIOException
import info.obvobex.startrackwebservices.http.LoginRepository
import info.obvobex.startrackwebservices.http.NotFoundIOException
import info.obvobex.startrackwebservices.http.NotRetryableHttpException
import info.obvobex.startrackwebservices.http.RetryableHttpException
import info.obvobex.startrackwebservices.http.StartrackApiService
import info.obvobex.startrackwebservices.http.UnauthorizedException
import java.io.IOException

class AppJobJsonSchemaRepository(private val loginRepository: LoginRepository, private val service: StartrackApiService) : JobsJsonSchemaRepository {
    override suspend fun getJobsJsonSchemaRepository(): JobsJsonSchema? {
        return try {
            // On a first 401 the user is logged in again and the request is retried once
            var attempt = 0
            while (attempt < 2) {
                // A new request object is built on each pass, so the retry never executes the one
                // already sent.
                val requestBuilder = service.getJobsJsonSchema()
                // The URL is read before execution so the error parser can be told which endpoint
                // failed.
                val url = requestBuilder.request().url().toString()
                val response = requestBuilder.execute()
                when {
                    response.isSuccessful -> {
                        // A successful response without a body still yields null.
                        return response.body()?.data
                    }
                    response.code() == 401 && attempt == 0 -> {
                        // A failed login ends the retry with an auth exception, which the catch
                        // below turns into null.
                        if (!loginRepository.login()) {
                            throw Api.AuthErrorException()
                        }
                        // After logging in again, any preferences now held by the API are copied
                        // into the app.
                        loginRepository.app.api.preferences?.let {
                            loginRepository.app.setPreferences(it)
                        }
                        attempt++
                    }
                    response.code() == 401 -> throw UnauthorizedException()
                    else -> {
                        val errorBody = response.errorBody()?.string()
                        // A missing or empty error body falls back to a message built from the
                        // response's string form.
                        val errorMessage = if (errorBody?.isNotEmpty() == true) {
                            loginRepository.errorMessageParser.parseJsonError(
                                url,
                                errorBody
                            )
                        } else {
                            "Unexpected code $response"
                        }

                        // Example: a 503 with a body becomes RetryableHttpException(503, parsed
                        // message), while an unlisted code such as 418 becomes a plain
                        // IOException.
                        when (response.code()) {
                            400 -> throw BadRequestIOException(errorMessage)
                            500, 503 -> throw RetryableHttpException(response.code(), errorMessage)
                            403 -> throw ForbiddenIOException(errorMessage)
                            404 -> throw NotFoundIOException(errorMessage)
                            409, 410 -> throw NotRetryableHttpException(response.code(), errorMessage)
                            else -> throw IOException("Unexpected code $response")
                        }
                    }
                }
            }
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
