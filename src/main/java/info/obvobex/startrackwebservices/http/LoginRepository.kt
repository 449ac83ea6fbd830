/*
 * Logs in to the server's login.php, using either a stored token or client, user and password. It
 * also wraps API calls so that an expired session triggers one new login and one repeat of the
 * call. withLoginRetry covers calls that throw Api.AuthErrorException. execWithRetry covers
 * Retrofit calls that return 401, and maps the other error statuses to typed exceptions whose
 * message comes from ErrorMessageParser. After a successful re-login, both copy
 * app.api.preferences into app.preferences before repeating.
 */
package info.obvobex.startrackwebservices.http

import android.util.Log
import com.google.gson.Gson
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Server
import java.io.IOException
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Call

class LoginRepository(
    val app: StartrackApp,
    private val server: Server,
    gson: Gson,
    private val okHttpClient: OkHttpClient,
    private val credentialsRepository: CredentialsRepository
) {
    val errorMessageParser = ErrorMessageParser(gson)

    fun login() : Boolean {
        // A token login reports only the HTTP success flag. A password login counts only
        // LoginResult.Success, and its IOException becomes false.
        return when (val credentials = credentialsRepository.userCredentials) {
            is TokenCredentials -> loginWithToken(credentials.token, credentials.refreshToken)
            is PasswordCredentials ->  {
                try {
                    loginWithCredentials(credentials.client, credentials.user, credentials.password) is LoginResult.Success
                } catch (e: IOException) {
                    e.printStackTrace()
                    false
                }
            }
            null -> false
        }
    }

    fun loginWithCredentials(client: String, user: String, password: String) : LoginResult {
        val url = "https://${server.url}/login.php"
        val formBody = FormBody.Builder()
            .add("client", client)
            .add("username", user)
            .add("password", password)
            .add("rememberMe", "1")
            .add("retcode", "1")
            .build()
        val request = Request.Builder()
            .url(url)
            .post(formBody)
            .build()
        val response = try {
            okHttpClient.newCall(request).execute()
        } catch (e: IOException) {
            Log.w("LoginRepository", e.message.toString())
            return LoginResult.NetworkError(e.message)
        }
        // A redirect status counts as success too; only on success are the credentials saved for
        // later login() calls.
        return if (response.isSuccessful || response.isRedirect) {
            credentialsRepository.setCredentials(client, user, password)
            LoginResult.Success
        } else {
            val code = response.code()
            Log.w("LoginRepository", "Failed to login client=$client user=$user hasPassword=${password.isNotBlank()} code=$code")
            when {
                // For example, 503 gives ServerError("Code 503") and 401 or 403 gives
                // CredentialsError; a failed code below 400, such as 304, falls through to
                // Success.
                code >= 500 -> LoginResult.ServerError("Code $code")
                code >= 400 -> LoginResult.CredentialsError
                else -> {
                    //We do not expect this case
                    LoginResult.Success
                }
            }
        }
    }

    fun loginWithToken(token: String, refreshToken: String) : Boolean {
        val url = "https://${server.url}/login.php"
        val formBody = FormBody.Builder()
            .add("token", token)
            .add("refresh_token", refreshToken)
            .add("retcode", "1")
            .add("rememberMe", "1")
            .build()
        val request = Request.Builder()
            .url(url)
            .post(formBody)
            .build()
        val success = try {
            // Only the status decides the result; a network IOException counts as failure instead
            // of propagating.
            okHttpClient.newCall(request).execute().isSuccessful
        } catch (e: IOException) {
            false
        }
        if (!success) {
            Log.w("LoginRepository", "Failed to login with token")
        }
        return success
    }

    /**
     * Runs block once, and on Api.AuthErrorException logs in and runs it a second time. It returns
     * null if login fails or the second run is also unauthorized. Other exceptions from either run
     * propagate.
     */
    fun <T> withLoginRetry(block: () -> T?) : T? {
        return try {
            block()
        } catch (e: Api.AuthErrorException) {
            Log.v("LoginRepository", "Session has expired, trying to login.")
            return if (login()) {
                // When non-null, the API's preferences replace the app's before the second run.
                app.api.preferences?.let { app.preferences = it }
                try {
                    block()
                } catch (e: Api.AuthErrorException) {
                    null
                }
            } else {
                null
            }
        }
    }

    /**
     * Executes a network request, logging in again and retrying once if the session has expired.
     */
    inline fun <reified T: StsaApiResponse> execWithRetry(networkFunction: () -> Call<T>) : T {
        // At most two passes: on pass 0 a 401 triggers a re-login and a continue, and on pass 1
        // another 401 throws UnauthorizedException. networkFunction is called on each pass because
        // a Retrofit Call can be executed only once.
        for (i in 0..1) {
            val call = networkFunction()
            val string_url = call.request().url().toString()
            val response = call.execute()
            if (response.isSuccessful) {
                return response.body() ?: StsaApiResponse() as T
            } else {
                val code = response.code()
                if (code == 401 && i == 0) {
                    // A failed re-login ends with Api.AuthErrorException rather than
                    // UnauthorizedException.
                    if (!login()) {
                        throw Api.AuthErrorException()
                    }
                    // Same preference refresh as withLoginRetry, done before the second pass.
                    app.api.preferences?.let { app.preferences = it }
                    continue
                } else if (code == 401 && i == 1) {
                    throw UnauthorizedException()
                }
                // The error body can be read only once, so it is captured as a string first.
                val errorString = response.errorBody()?.string()
                // An empty body gives "Unexpected code ..." text; otherwise the formatted error
                // list is used, or the raw body if it is not valid JSON.
                val errorMessage = if (errorString.isNullOrEmpty()) "Unexpected code $response" else  errorMessageParser.parseJsonError(
                    string_url, errorString
                )
                // 403, 409 and 410 give NotRetryableHttpException, with 403 as its
                // ForbiddenIOException subclass. 500 and 503 give RetryableHttpException, and 400
                // and 404 have their own types. Any other code, e.g. 502, becomes a plain
                // IOException without the parsed message.
                when (code) {
                    400 -> {
                        throw BadRequestIOException(errorMessage)
                    } 403 -> {
                        throw ForbiddenIOException(errorMessage)
                    } 404 -> {
                        throw NotFoundIOException(errorMessage)
                    } 409 -> {
                        throw NotRetryableHttpException(code, errorMessage)
                    } 410 -> {
                        throw NotRetryableHttpException(code, errorMessage)
                    } 500, 503 -> {
                        throw RetryableHttpException(code, errorMessage)
                    } else -> {
                        throw IOException("Unexpected code $response")
                    }
                }
            }
        }
        // This should not happen
        return StsaApiResponse() as T
    }
}
