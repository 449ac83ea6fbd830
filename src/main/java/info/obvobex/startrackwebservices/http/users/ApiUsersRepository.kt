/*
 * Fetches the user list over HTTPS from the configured server through a Retrofit service built
 * once in the constructor on the given OkHttp client. Each fetch runs the call synchronously. On a
 * first 401 it logs in again through the login repository, copies any refreshed API preferences
 * into the app and repeats the request once. Other failures become typed exceptions chosen by
 * status code, with a message parsed from the error body when one exists.
 */
package info.obvobex.startrackwebservices.http.users

import android.content.SharedPreferences

import info.obvobex.startrackwebservices.http.Api
import info.obvobex.startrackwebservices.http.BadRequestIOException
import info.obvobex.startrackwebservices.http.ForbiddenIOException
import info.obvobex.startrackwebservices.http.LoginRepository
import info.obvobex.startrackwebservices.http.NotFoundIOException
import info.obvobex.startrackwebservices.http.NotRetryableHttpException
import info.obvobex.startrackwebservices.http.RetryableHttpException
import info.obvobex.startrackwebservices.http.UnauthorizedException
import info.obvobex.startrackwebservices.models.Server

import java.io.IOException

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class ApiUsersRepository(
    val server: Server,
    okHttpClient: OkHttpClient,
    val loginRepository: LoginRepository,
    val sharedPreferences: SharedPreferences
) {
    private val service: UsersService

    init {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://" + server.url)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()

        service = retrofit.create(UsersService::class.java)
    }

    fun fetchUsers(): UsersResponse {
        val repo = loginRepository

        var f = 0
        while (f<2) {
            // A Retrofit Call can be executed only once, so each pass builds a new one.
            val call = service.fetchUsers()

            val url = call.request().url().toString()

            val response = call.execute()

            if (!response.isSuccessful) {
                val code = response.code()

                // First 401: log in again and retry once
                if (code == 401 && f == 0) {
                    f++
                    val success = repo.login()

                    if (!success) {
                        throw Api.AuthErrorException()
                    }

                    val preferences = repo.app.api.preferences

                    preferences?.also {
                        repo.app.preferences = it
                    }

                    continue
                } else if (code == 401 && f == 1) {
                    // A 401 after re-login ends with an exception rather than another loop,
                    // capping the total at two requests.
                    throw UnauthorizedException()
                }

                val errorBody = response.errorBody()
                val errorText = errorBody?.string()
                // An empty or missing error body falls back to a message holding the raw response;
                // otherwise the parser builds the message from the request URL and the body text.
                var msg = if (errorText.isNullOrEmpty())
                    "Unexpected code $response" else repo.errorMessageParser.parseJsonError(
                    url,
                    errorText
                )

                when {
                    code == 400 -> throw BadRequestIOException(msg)
                    code == 500 || code == 503 -> throw RetryableHttpException(code, msg)
                    code == 403 -> throw ForbiddenIOException(msg)
                    code == 404 -> throw NotFoundIOException(msg)
                    code == 409 || code == 410 -> throw NotRetryableHttpException(code, msg)
                    else -> {
                        // Any other failing code, for example 502, becomes a plain IOException.
                        throw IOException("Unexpected code $response")
                    }
                }
            } else {
                // A successful response with no body yields an empty user list.
                return response.body() ?: UsersResponse()
            }
        }

        return UsersResponse()
    }
}
