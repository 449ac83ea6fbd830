/*
 * Fetches the POI JSON schema through the Retrofit service, and when the server answers 401 it
 * logs in again and retries once. Every exception is thrown inside the try and caught at the end,
 * including a failed login, a second 401 and each mapped HTTP status. Callers therefore only ever
 * see the schema's data or null.
 */
package info.obvobex.startrackwebservices.poi

import info.obvobex.lib.pois.models.PoiJsonSchema
import info.obvobex.startrackwebservices.http.Api
import info.obvobex.startrackwebservices.http.BadRequestIOException
import info.obvobex.startrackwebservices.http.ForbiddenIOException
import info.obvobex.startrackwebservices.http.LoginRepository
import info.obvobex.startrackwebservices.http.NotFoundIOException
import info.obvobex.startrackwebservices.http.NotRetryableHttpException
import info.obvobex.startrackwebservices.http.PoisJsonSchemaResponse
import info.obvobex.startrackwebservices.http.RetryableHttpException
import info.obvobex.startrackwebservices.http.StartrackApiService
import info.obvobex.startrackwebservices.http.UnauthorizedException
import info.obvobex.startrackwebservices.http.models.ApiPreferences

import java.io.IOException

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response

class PoisJsonSchemaRepository(private val loginRepository: LoginRepository, private val service: StartrackApiService):
    info.obvobex.lib.pois.data.PoisJsonSchemaRepository {
    override suspend fun fetchPoisJsonSchema(): PoiJsonSchema? {
        return try {
            var response: PoisJsonSchemaResponse? = null
            var attempt = 0
            // On the first 401 log in again and retry once
            while (attempt < 2) {
                // A Retrofit Call can be executed only once, so each attempt builds a new one.
                // execute() blocks, so the caller must supply the background thread.
                val call: Call<PoisJsonSchemaResponse> = service.getPoisJsonSchema()
                // Captured before execution for the error parser below.
                val url = call.request().url().toString()
                val result: Response<PoisJsonSchemaResponse> = call.execute()
                if (result.isSuccessful) {
                    response = result.body()
                    break
                }
                val code = result.code()
                // On a 401 at attempt 0, the code logs in, copies fresh API preferences into the
                // app and loops. A 401 at attempt 1 throws UnauthorizedException, which the outer
                // catch turns into null.
                if (code == 401 && attempt == 0) {
                    if (!loginRepository.login()) {
                        throw Api.AuthErrorException()
                    }
                    val preferences: ApiPreferences? = loginRepository.app.api.preferences
                    if (preferences != null) {
                        loginRepository.app.preferences = preferences
                    }
                    attempt++
                    continue
                }
                if (code == 401 && attempt == 1) {
                    throw UnauthorizedException()
                }
                val errorBody: ResponseBody? = result.errorBody()
                // Reading the error body consumes it, and a missing or empty body falls back to a
                // message built from the raw response.
                val errorText = errorBody?.string()
                val message = if (errorText.isNullOrEmpty()) {
                    "Unexpected code $result"
                } else {
                    loginRepository.errorMessageParser.parseJsonError(url, errorText)
                }
                // The else branch uses the raw response text, not the parsed message.
                when (code) {
                    400 -> throw BadRequestIOException(message)
                    500, 503 -> throw RetryableHttpException(code, message)
                    403 -> throw ForbiddenIOException(message)
                    404 -> throw NotFoundIOException(message)
                    409, 410 -> throw NotRetryableHttpException(code, message)
                    else -> throw IOException("Unexpected code $result")
                }
            }
            // A successful reply with an empty body leaves response null, so this also yields
            // null.
            response?.data
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
